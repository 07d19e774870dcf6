/*
 * Defines a level-4 curse on the looked-at entity within 12 blocks, costing 40 energy and one
 * bone, with a 300-tick cooldown. A cast applies unhealable for 6000 ticks and raises the curse
 * level stored on the target, which DispelSpell compares against its own level before it will
 * remove anything.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.EnergyCost;
import io.github.gartetec.supernaturalcore.spell.cost.ItemCost;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

/** Curse of Unhealing — the target's wounds will not heal for a while. */
public class CurseOfUnhealingSpell extends Spell {
    /**
     * At 20 ticks per second this is five minutes; it is public so other code can use the same
     * length.
     */
    public static final int DURATION = 6000;

    public CurseOfUnhealingSpell() {
        super(new Properties()
                .category(SpellCategory.CURSE)
                .alignment(SpellAlignment.NEGATIVE)
                .level(4)
                .tags(SpellTags.WITCHCRAFT, SpellTags.DEMONIC)
                .targeting(SpellTargeting.LOOK_ENTITY).range(12)
                .cooldown(300)
                .costs(new EnergyCost(40), ItemCost.of(Items.BONE, 1)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity target = ctx.target();
        if (target == null) return SpellResult.FAILED;
        target.addEffect(new MobEffectInstance(WaywardEffects.UNHEALABLE, DURATION, 0, false, false, true));
        // Stores the larger of the stored level and this cast's level, so a weaker recast never
        // lowers the bar a dispel must clear. getInt reads 0 when the key is absent, so the first
        // cast stores its own level. For example, stored 6 and a cast at 4 leaves 6, while stored
        // 2 and a cast at 4 gives 4.
        target.getPersistentData().putInt("waywardcraft:curse_level",
                Math.max(target.getPersistentData().getInt("waywardcraft:curse_level"),
                        ctx.spellLevel()));
        // This is sent on every success; only the target itself is messaged, and the caster gets
        // no confirmation.
        target.sendSystemMessage(Component.literal("A cold weight settles in your chest. Your wounds will not close.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        return SpellResult.SUCCESS;
    }
}
