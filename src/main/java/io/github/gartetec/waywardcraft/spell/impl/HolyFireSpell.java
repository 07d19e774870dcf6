/*
 * Sets the looked-at entity, within 12 blocks, alight with the mod's holy fire effect for 200
 * ticks, and records the casting player on the target through SpellSystem. Soul-fire particles are
 * drawn only when Effekseer is not installed. Casting costs energy and one blaze powder.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

/** Holy Fire — sets the target alight with holy fire for 10 seconds. */
public class HolyFireSpell extends Spell {
    public HolyFireSpell() {
        super(new Properties()
                .category(SpellCategory.ATTACK)
                .alignment(SpellAlignment.NEGATIVE)
                .level(4)
                .tags(SpellTags.HOLY, SpellTags.NEUTRAL)
                .targeting(SpellTargeting.LOOK_ENTITY)
                .range(12)
                .cooldown(100)
                .combat()
                .costs(new EnergyCost(30), ItemCost.of(Items.BLAZE_POWDER, 1)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity target = ctx.target();
        // With no entity in view the cast fails before any effect is applied.
        if (target == null) return SpellResult.FAILED;
        // 200 ticks is 10 seconds at amplifier 0; not ambient, no particles from the effect
        // itself, but its icon is shown.
        target.addEffect(new MobEffectInstance(WaywardEffects.HOLY_FIRE, 200, 0, false, false, true));
        // casterPlayer() is null when the caster is not a player, and then no caster is
        // remembered.
        if (ctx.casterPlayer() != null) {
            io.github.gartetec.waywardcraft.spell.SpellSystem.rememberCaster(target, ctx.casterPlayer());
        }
        if (target.level() instanceof ServerLevel level
                && !io.github.gartetec.waywardcraft.client.vfx.WaywardEffects.effekseerInstalled()) {
            // The burst is centred at half the target's height: 40 particles spread 0.3 sideways
            // and 0.6 vertically.
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    40, 0.3, 0.6, 0.3, 0.06);
        }
        return SpellResult.SUCCESS;
    }
}
