// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.mob.MobSkillTrees: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.mob;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonObject;

import io.github.gartetec.akosevilskilltree.SkillNode;
import io.github.gartetec.akosevilskilltree.SkillReward;
import io.github.gartetec.akosevilskilltree.SkillTree;
import io.github.gartetec.akosevilskilltree.SkillTreeManager;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAbility;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Gives a mob part of a skill tree. Each root is taken with entryChance; a node whose parents are
 * all taken is then taken with continueChance, and so on deeper. The rewards of the taken nodes
 * apply to the mob: "spell" (learn it and its spell abilities), "ability", "attribute" (a permanent
 * modifier). Taken nodes are remembered in the mob's persistent data, so a second grant adds only
 * new nodes. Server only.
 */
public final class MobSkillTrees {
    private MobSkillTrees() {}

    private static final String KEY = "supernaturalcore:mob_trees";

    public static void grant(LivingEntity mob, ResourceLocation treeId, float entryChance, float continueChance, RandomSource random) {
        if (mob.level().isClientSide()) return;
        SkillTree tree = SkillTreeManager.get(treeId, false);
        if (tree == null) return;
        CompoundTag all = mob.getPersistentData().getCompound(KEY);
        ListTag taken = all.getList(treeId.toString(), Tag.TAG_STRING);
        Set<String> unlocked = new HashSet<>();
        for (int i = 0; i < taken.size(); i++) unlocked.add(taken.getString(i));
        Set<String> rolled = new HashSet<>(unlocked);

        boolean progress = true;
        while (progress) {
            progress = false;
            for (SkillNode node : new ArrayList<>(tree.skills().values())) {
                if (rolled.contains(node.id()) || node.displayOnly()) continue;
                boolean ready;
                float chance;
                if (node.root() || node.parents().isEmpty()) {
                    ready = true;
                    chance = entryChance;
                } else {
                    ready = unlocked.containsAll(node.parents());
                    chance = continueChance;
                }
                if (!ready) continue;
                rolled.add(node.id());
                progress = true;
                if (random.nextFloat() < chance) {
                    unlocked.add(node.id());
                    taken.add(StringTag.valueOf(node.id()));
                    apply(mob, tree, node);
                }
            }
        }
        all.put(treeId.toString(), taken);
        mob.getPersistentData().put(KEY, all);
    }

    private static void apply(LivingEntity mob, SkillTree tree, SkillNode node) {
        int index = 0;
        for (SkillReward reward : node.rewards()) {
            JsonObject json = reward.toJson();
            String type = json != null && json.has("type") ? json.get("type").getAsString() : "";
            if (type.contains(":")) type = type.substring(type.indexOf(':') + 1);
            switch (type) {
                case "spell" -> {
                    Spell spell = SpellAPI.getSpell(ResourceLocation.tryParse(json.get("spell").getAsString()));
                    if (spell == null) break;
                    SpellAPI.learn(mob, spell);
                    for (ResourceLocation id : AbilityAPI.getAbilityRegistry().keys()) {
                        SupernaturalAbility a = AbilityAPI.getAbilityRegistry().get(id);
                        if (a instanceof SpellAbility sa && sa.getSpell() == spell) AbilityAPI.getAbilitiesFrom(mob).learnAbility(a);
                    }
                }
                case "ability" -> {
                    SupernaturalAbility a = AbilityAPI.getAbilityRegistry().get(ResourceLocation.tryParse(json.get("ability").getAsString()));
                    if (a != null) AbilityAPI.getAbilitiesFrom(mob).learnAbility(a);
                }
                case "attribute" -> {
                    ResourceLocation attrId = ResourceLocation.tryParse(json.get("attribute").getAsString());
                    Holder<Attribute> holder = attrId == null ? null : BuiltInRegistries.ATTRIBUTE.getHolder(attrId).orElse(null);
                    AttributeInstance inst = holder == null ? null : mob.getAttribute(holder);
                    if (inst == null) break;
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath("supernaturalcore",
                            "mob_tree/" + tree.id().getPath() + "/" + node.id() + "/" + index);
                    if (inst.hasModifier(id)) break;
                    AttributeModifier.Operation op = json.has("operation")
                            ? AttributeModifier.Operation.valueOf(json.get("operation").getAsString().toUpperCase(java.util.Locale.ROOT))
                            : AttributeModifier.Operation.ADD_VALUE;
                    inst.addPermanentModifier(new AttributeModifier(id, json.get("amount").getAsDouble(), op));
                }
                default -> { }
            }
            index++;
        }
    }
}
