/*
 * Overrides the cost and damage hooks of SmiteAbility. Activation and affordability check energy,
 * payment takes the energy, and the target's race or possessor chooses the damage multiplier.
 */
package io.github.gartetec.waywardcraft.races.special_child;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.ability.SmiteAbility;

import net.minecraft.world.entity.LivingEntity;

/**
 * Demon-child version of Smite: devastating (×4) vs demons and those possessed
 * by demons, weak (×0.25) vs others, and paid with 2 energy.
 */
public class DemonSmiteAbility extends SmiteAbility {

    /**
     * The same 2.0 is checked before activation and taken on payment.
     */
    private static final double ENERGY_PER_TICK = 2.0;

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        // Activation also needs cooldown slot 0 clear, while canAfford checks energy only.
        return !instance.isOnCooldown(0) && EnergyAPI.hasEnergy(user, ENERGY_PER_TICK);
    }

    @Override
    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return EnergyAPI.hasEnergy(entity, ENERGY_PER_TICK);
    }

    @Override
    protected boolean payCost(LivingEntity user) {
        // tryConsume's result goes back to SmiteAbility as whether payment succeeded.
        return EnergyAPI.tryConsume(user, ENERGY_PER_TICK);
    }

    @Override
    protected float damageMultiplier(LivingEntity user, LivingEntity target) {
        // The possessor counts only when one exists, so a target qualifies through its own demon
        // race or its possessor's.
        boolean demon = RaceUtil.isDemonRace(target)
                || (PossessionAPI.getPossessorOf(target) != null
                && RaceUtil.isDemonRace(PossessionAPI.getPossessorOf(target)));
        return demon ? 4.0F : 0.25F;
    }
}
