// Stand-in for the akosevilskilltree mod's io.github.gartetec.akosevilskilltree.SkillReward: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree;

import com.google.gson.JsonObject;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * What unlocking a node gives. Types are registered by id; "spell", "ability" and "attribute"
 * are built in. The uid is (tree namespace, "treePath/nodeId/rewardIndex").
 */
public interface SkillReward {
    Map<String, BiFunction<JsonObject, ResourceLocation, SkillReward>> TYPES = new HashMap<>();

    void apply(ServerPlayer player);

    void revoke(ServerPlayer player);

    Component describe();

    JsonObject toJson();

    static void register(String type, BiFunction<JsonObject, ResourceLocation, SkillReward> factory) {
        TYPES.put(type, factory);
    }

    static SkillReward fromJson(JsonObject json, ResourceLocation uid) {
        String type = json.has("type") ? json.get("type").getAsString() : "";
        BiFunction<JsonObject, ResourceLocation, SkillReward> factory = TYPES.get(type);
        if (factory != null) return factory.apply(json, uid);
        return switch (type) {
            case "spell" -> spell(json);
            case "ability" -> ability(json);
            case "attribute" -> attribute(json, uid);
            default -> new Plain(json, Component.literal("Unknown reward " + type));
        };
    }

    private static SkillReward spell(JsonObject json) {
        ResourceLocation id = ResourceLocation.parse(json.get("spell").getAsString());
        return new Plain(json, Component.literal("Spell: ").append(Component.translatable(id.getNamespace() + ".spell." + id.getPath()))) {
            @Override public void apply(ServerPlayer player) {
                Spell spell = SpellAPI.getSpell(id);
                if (spell != null) SpellAPI.learn(player, spell);
                SupernaturalAbility ability = AbilityAPI.getAbilityRegistry().get(id);
                if (ability != null) AbilityAPI.getAbilitiesFrom(player).learnAbility(ability);
            }

            @Override public void revoke(ServerPlayer player) {
                SpellAPI.getSpellsFrom(player).forget(id);
                SupernaturalAbility ability = AbilityAPI.getAbilityRegistry().get(id);
                if (ability != null) AbilityAPI.getAbilitiesFrom(player).forgetAbility(ability);
            }
        };
    }

    private static SkillReward ability(JsonObject json) {
        ResourceLocation id = ResourceLocation.parse(json.get("ability").getAsString());
        return new Plain(json, Component.literal("Ability: " + id)) {
            @Override public void apply(ServerPlayer player) {
                SupernaturalAbility ability = AbilityAPI.getAbilityRegistry().get(id);
                if (ability != null) AbilityAPI.getAbilitiesFrom(player).learnAbility(ability);
            }

            @Override public void revoke(ServerPlayer player) {
                SupernaturalAbility ability = AbilityAPI.getAbilityRegistry().get(id);
                if (ability != null) AbilityAPI.getAbilitiesFrom(player).forgetAbility(ability);
            }
        };
    }

    private static SkillReward attribute(JsonObject json, ResourceLocation uid) {
        ResourceLocation id = ResourceLocation.parse(json.get("attribute").getAsString());
        double amount = json.get("amount").getAsDouble();
        AttributeModifier.Operation operation = json.has("operation")
                ? AttributeModifier.Operation.valueOf(json.get("operation").getAsString().toUpperCase())
                : AttributeModifier.Operation.ADD_VALUE;
        return new Plain(json, Component.literal("+" + amount + " " + id.getPath())) {
            @Override public void apply(ServerPlayer player) {
                AttributeInstance instance = instance(player);
                if (instance != null && !instance.hasModifier(uid)) {
                    instance.addPermanentModifier(new AttributeModifier(uid, amount, operation));
                }
            }

            @Override public void revoke(ServerPlayer player) {
                AttributeInstance instance = instance(player);
                if (instance != null) instance.removeModifier(uid);
            }

            private AttributeInstance instance(ServerPlayer player) {
                Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE.getHolder(id).orElse(null);
                return holder == null ? null : player.getAttribute(holder);
            }
        };
    }

    /** A reward that keeps its JSON and description, and does nothing unless overridden. */
    class Plain implements SkillReward {
        private final JsonObject json;
        private final Component description;

        Plain(JsonObject json, Component description) {
            this.json = json;
            this.description = description;
        }

        @Override public void apply(ServerPlayer player) {}

        @Override public void revoke(ServerPlayer player) {}

        @Override public Component describe() {
            return description;
        }

        @Override public JsonObject toJson() {
            return json;
        }
    }
}
