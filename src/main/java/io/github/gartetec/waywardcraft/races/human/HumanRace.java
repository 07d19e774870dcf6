/*
 * Sets up the easy-difficulty human species. It opts out of ticking entirely and, when the race is
 * assigned, runs the smite restriction and then the species-skill check from RaceUtil.
 */
package io.github.gartetec.waywardcraft.races.human;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.races.RaceUtil;

import net.minecraft.world.entity.LivingEntity;

/** The plain species: never ticks, and only applies the shared species restrictions when set. */
public class HumanRace extends SupernaturalRace {

    public HumanRace() {
        super(Difficulty.EASY);
    }

    @Override
    public boolean canTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public void onRaceSet(SupernaturalRaceInstance instance, LivingEntity living) {
        // These are the same two calls, in the same order, that LeviathanRace makes when its race
        // is set.
        RaceUtil.enforceSmiteRestriction(living);
        RaceUtil.enforceSpeciesSkills(living);
    }
}
