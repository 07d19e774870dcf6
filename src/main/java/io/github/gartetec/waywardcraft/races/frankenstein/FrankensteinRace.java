package io.github.gartetec.waywardcraft.races.frankenstein;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.network.Changeable;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The frankenstein species: sewn-together flesh that fights to stay whole.
 * Slow passive regeneration that stops outright with an empty hunger bar and
 * is blocked by {@code waywardcraft:unhealable}. Ordinary blows cannot kill
 * it; only decapitation or damage that bypasses invulnerability can.
 */
public class FrankensteinRace extends SupernaturalRace {
    /** Per-tick regeneration. */
    private static final float REGEN = 0.25F;

    public FrankensteinRace() {
        super(Difficulty.INTERMEDIATE);
    }

    @Override
    public boolean canTick(SupernaturalRaceInstance instance, LivingEntity livingEntity) {
        // Ticking only on the server keeps healing off client copies.
        return !livingEntity.level().isClientSide();
    }

    @Override
    public void onTick(SupernaturalRaceInstance instance, LivingEntity livingEntity) {
        // Regeneration stops entirely with an empty hunger bar. (Non-players are always fed.)
        boolean fed = !(livingEntity instanceof Player player) || player.getFoodData().getFoodLevel() > 0;

        // A full-health entity makes no heal call. At 0.25 per tick, 20 ticks restore 5 health.
        if (fed
                && livingEntity.getHealth() < livingEntity.getMaxHealth()
                && !livingEntity.hasEffect(WaywardEffects.UNHEALABLE)) {
            livingEntity.heal(REGEN);
        }
    }

    @Override
    public void onRaceSet(SupernaturalRaceInstance instance, LivingEntity living) {
        RaceUtil.enforceSmiteRestriction(living);
        RaceUtil.enforceSpeciesSkills(living);
    }

    /**
     * Sources assembled flesh has no defense against: decapitation, and
     * anything tagged to bypass invulnerability.
     */
    public static boolean kills(DamageSource source) {
        // Either match is enough. onHurt checks this before the lethal cap, so these sources deal
        // their full amount.
        return source.is(SupernaturalDamageTypes.DECAPITATION)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /**
     * No ordinary hit may bring this body to death — a lethal blow is capped
     * to leave 0.5 health. Only a source that {@linkplain #kills kills
     * outright} passes through unchanged.
     */
    @Override
    public boolean onHurt(SupernaturalRaceInstance instance, LivingEntity owner,
            DamageSource damageSource, Changeable<Float> damageAmount) {
        Float dmg = damageAmount.get();
        // A null amount or a killing source is left untouched, even when it is lethal.
        if (dmg == null || kills(damageSource)) {
            return true;
        }
        // A hit exactly equal to current health is capped too. For example, health 6 and a hit of
        // 10 deals 5.5. Health 0.4 and a hit of 3 gives max(0, -0.1) = 0.
        if (dmg >= owner.getHealth()) {
            // Capped to leave 0.5 health; no damage at all when already at or below that.
            damageAmount.set(Math.max(0.0F, owner.getHealth() - 0.5F));
        }
        return true;
    }
}
