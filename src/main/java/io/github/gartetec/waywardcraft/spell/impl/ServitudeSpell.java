/*
 * Spell setup and cast logic for binding a looked-at entity within 10 blocks to the caster. The
 * constructor fixes the spell's properties once, and cast runs on each use. A cast fails only when
 * there is no target; otherwise it writes the master and curse level into the target's persistent
 * data.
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
import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Binds the target to the caster: applies {@link WaywardEffects#SERVITUDE}, records the caster as
 * master, raises the stored curse level and makes a mob drop its current aggro.
 */
public class ServitudeSpell extends Spell {

  public ServitudeSpell() {
    super(new Spell.Properties()
        .category(SpellCategory.SERVITUDE)
        .alignment(SpellAlignment.NEGATIVE)
        .level(4)
        .tags(SpellTags.DEMONIC, SpellTags.WITCHCRAFT)
        .targeting(SpellTargeting.LOOK_ENTITY)
        .range(10.0)
        .cooldown(300)
        .costs(new EnergyCost(40)));
  }

  @Override
  public SpellResult cast(SpellCastContext ctx) {
    LivingEntity target = ctx.target();
    if (target == null) return SpellResult.FAILED;
    // A player target gets 20 * 60 * 2 = 2400 ticks (two minutes at 20 ticks per second); any
    // other entity gets 20 * 300 = 6000 ticks (five minutes).
    int duration = target instanceof ServerPlayer ? 20 * 60 * 2 : 20 * 300;
    // The effect has amplifier 0, is not ambient and hides its particles, but still shows its
    // icon.
    target.addEffect(new MobEffectInstance(WaywardEffects.SERVITUDE, duration, 0, false, false, true));
    // Each cast overwrites the stored master, so the most recent caster replaces any earlier one.
    target.getPersistentData().putUUID("waywardcraft:servant_master", ctx.caster().getUUID());
    // Math.max keeps the curse level from dropping. A stored 6 stays 6 after a level-4 cast, and a
    // missing key reads as 0, so the first cast stores the spell level.
    target.getPersistentData().putInt("waywardcraft:curse_level",
        Math.max(target.getPersistentData().getInt("waywardcraft:curse_level"), ctx.spellLevel()));
    if (target instanceof net.minecraft.world.entity.Mob mob) {
      mob.setTarget(null);
      mob.setLastHurtByMob(null);
    }
    // Only players display this message.
    target.sendSystemMessage(Component.literal("Your will bends to " + ctx.caster().getName().getString() + ".")
        .withStyle(ChatFormatting.DARK_GREEN));
    return SpellResult.SUCCESS;
  }
}
