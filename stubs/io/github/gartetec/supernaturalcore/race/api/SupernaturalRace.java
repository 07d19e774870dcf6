// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.race.api.SupernaturalRace: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.race.api;

import java.util.ArrayList;
import java.util.List;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.network.Changeable;
import io.github.gartetec.supernaturalcore.registry.RegistrySupplier;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * A registered race (a singleton per id). It records attribute modifiers that apply while an
 * entity has the race; per-entity state lives in the SupernaturalRaceInstance.
 */
public abstract class SupernaturalRace implements RegistrySupplier.Named {
    public enum Difficulty {
        EASY("Easy"), INTERMEDIATE("Intermediate"), HARD("Hard"), EXTREME("Extreme");

        private final String text;

        Difficulty(String text) {
            this.text = text;
        }

        public Component asText() {
            return Component.literal(text);
        }
    }

    private record Modifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {}

    private final Difficulty difficulty;
    private final List<Modifier> modifiers = new ArrayList<>();
    private ResourceLocation registryName;

    protected SupernaturalRace(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public void setRegistryName(ResourceLocation id) {
        this.registryName = id;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    /** Translated from {@code <ns>.race.<path>}; null before registration. */
    public Component getName() {
        return registryName == null ? null
                : Component.translatable(registryName.getNamespace() + ".race." + registryName.getPath());
    }

    public Component getRaceDescription() {
        return registryName == null ? null
                : Component.translatable(registryName.getNamespace() + ".race." + registryName.getPath() + ".description");
    }

    /** Records a modifier applied while the race is set; a later one with the same attribute and id replaces it. */
    public void addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        modifiers.removeIf(m -> m.id().equals(id) && m.attribute().equals(attribute));
        modifiers.add(new Modifier(attribute, id, amount, operation));
    }

    /** Puts the recorded modifiers on the entity (transient; re-applied when the entity loads). */
    public void applyAttributeModifiers(SupernaturalRaceInstance instance, LivingEntity entity) {
        for (Modifier m : modifiers) {
            AttributeInstance inst = entity.getAttribute(m.attribute());
            if (inst == null) continue;
            if (inst.hasModifier(m.id())) inst.removeModifier(m.id());
            inst.addTransientModifier(new AttributeModifier(m.id(), m.amount(), m.operation()));
        }
    }

    public void removeAttributeModifiers(SupernaturalRaceInstance instance, LivingEntity entity) {
        for (Modifier m : modifiers) {
            AttributeInstance inst = entity.getAttribute(m.attribute());
            if (inst != null) inst.removeModifier(m.id());
        }
        if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
    }

    public List<SupernaturalAbility> getIntrinsicAbilities(SupernaturalRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    /** Runs on both sides once the new instance is installed. */
    public void onRaceSet(SupernaturalRaceInstance instance, LivingEntity entity) {}

    public boolean canTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        return false;
    }

    /** Called every tick, on both sides, while canTick. */
    public void onTick(SupernaturalRaceInstance instance, LivingEntity entity) {}

    public boolean canFastTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        return false;
    }

    /** Called every tick after onTick while canFastTick. */
    public void onFastTick(SupernaturalRaceInstance instance, LivingEntity entity) {}

    /** False cancels the damage; amount.set replaces it. */
    public boolean onHurt(SupernaturalRaceInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        return true;
    }

    /** False refuses the effect. */
    public boolean onEffectAdded(SupernaturalRaceInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        return true;
    }
}
