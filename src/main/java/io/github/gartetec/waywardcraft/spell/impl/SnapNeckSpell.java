/*
 * Instant-kill-style attack spell on a looked-at entity within 6 blocks, paid with energy or
 * grace. canCast screens the target before a cast, and cast then applies a fixed decapitation hit
 * attributed to the caster and plays a low bone-break sound.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.waywardcraft.races.monster.MonsterSystem;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

/**
 * Breaks the target's neck for heavy decapitation damage at point-blank range; refused on targets
 * with more than 150 max health. Paid with energy or grace ({@link SpellSupport#energyOrGrace}).
 */
public class SnapNeckSpell extends Spell {

  public SnapNeckSpell() {
    super(new Spell.Properties()
        .category(SpellCategory.ATTACK)
        .alignment(SpellAlignment.NEGATIVE)
        .level(6)
        .tags(SpellTags.ANGELIC, SpellTags.DEMONIC)
        .targeting(SpellTargeting.LOOK_ENTITY)
        .range(6.0)
        .cooldown(200)
        .combat()
        .costs(SpellSupport.energyOrGrace(60, 0.33)));
  }

  @Override
  public Component canCast(SpellCastContext ctx) {
    // The check uses maximum health, not current health, so a 200-max-health mob at 10 health is
    // still refused. A null target passes here and fails later in cast.
    if (ctx.target() != null && ctx.target().getMaxHealth() > 150f) {
      return Component.literal("That neck will not turn.");
    }
    // Null means no objection, so the cast may proceed.
    return null;
  }

  @Override
  public SpellResult cast(SpellCastContext ctx) {
    LivingEntity target = ctx.target();
    if (target == null) return SpellResult.FAILED;
    // The hurt call runs inside MonsterSystem.withSpellLevel with this cast's level. 40 damage is
    // twenty hearts.
    MonsterSystem.withSpellLevel(target, ctx.spellLevel(),
        () -> target.hurt(target.damageSources().source(
            SupernaturalDamageTypes.DECAPITATION, ctx.caster()), 40f));
    // With a null player the sound reaches every nearby listener, caster included; pitch 0.6
    // deepens it.
    target.level().playSound(null, target.blockPosition(), SoundEvents.BONE_BLOCK_BREAK,
        net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.6f);
    return SpellResult.SUCCESS;
  }
}
