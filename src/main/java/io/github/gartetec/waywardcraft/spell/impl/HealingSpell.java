package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.GraceCost;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Heals the targeted entity (or the caster) with grace: restores health, closes
 * body wounds and regrows lost limbs; an angelic subject also has its damaged
 * grace repaired. Only a Rit Zien or greater angel can cast it.
 */
public class HealingSpell extends Spell {

    public HealingSpell() {
        super(new Properties()
                .category(SpellCategory.HEALING)
                .alignment(SpellAlignment.POSITIVE)
                .level(3)
                .tags(SpellTags.ANGELIC, SpellTags.HOLY)
                .targeting(SpellTargeting.LOOK_ENTITY_OR_SELF)
                .cooldown(80)
                .costs(new GraceCost(10)));
    }

    @Override
    public net.minecraft.network.chat.Component canCast(SpellCastContext ctx) {
        // Tier 0 or below is refused. Tier 1 is the lowest tier that may cast.
        if (io.github.gartetec.waywardcraft.races.RaceUtil
                .angelTier(io.github.gartetec.waywardcraft.spell.SpellSupport
                        .raceOf(ctx.caster())) < 1) {
            return net.minecraft.network.chat.Component.literal(
                    "Only a Rit Zien or greater angel can channel healing grace.");
        }
        // Null means the cast is allowed.
        return null;
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        // With no looked-at entity, the caster heals themself.
        LivingEntity target = ctx.target() != null ? ctx.target() : ctx.caster();
        // An unhealable curse: grace refuses to knit the wounds.
        if (target.hasEffect(io.github.gartetec.waywardcraft.registry.WaywardEffects.UNHEALABLE)) {
            ctx.message(net.minecraft.network.chat.Component.literal(
                            "A curse refuses the healing.")
                    .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
            return SpellResult.SUCCESS; // grace was spent anyway
        }
        // 10 health is five hearts. This happens only when the target is not cursed.
        target.heal(10.0f);
        // Grace closes body wounds too (cuts, sprains, broken bones, bleeding).
        io.github.gartetec.waywardcraft.spell.SpellSystem.healBody(target, 40f);
        // Grace knits flesh and bone: lost limbs regrow.
        int regrown = io.github.gartetec.waywardcraft.combat.BodyParts.restoreFully(target);
        // A message appears only if at least one limb regrew, worded for one limb or for several.
        if (regrown > 0) {
            ctx.message(net.minecraft.network.chat.Component.literal(
                    regrown == 1 ? "Grace knits flesh and bone: the limb grows back."
                            : "Grace knits flesh and bone: the limbs grow back.")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
        }
        // An angelic subject also repairs their own damaged grace.
        if (SpellSupport.isAngelic(target)) {
            // Only angelic subjects get this extra grace repair.
            GraceAPI.healDamagedGrace(target, 5.0);
        }
        // Particles appear one block above the target's feet, only on a server level.
        if (target.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.END_ROD, target.getX(),
                    target.getY() + 1.0, target.getZ(), 20, 0.4, 0.6, 0.4, 0.02);
        }
        return SpellResult.SUCCESS;
    }
}
