package io.github.gartetec.waywardcraft.races.grace;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.races.RaceUtil;

import net.minecraft.world.entity.LivingEntity;

/**
 * A graceless angelic race: the demotion target {@code GraceSystem} switches
 * an angel to once its grace is fully damaged. It never ticks.
 */
public class GracelessRace extends SupernaturalRace {

    public GracelessRace() {
        super(SupernaturalRace.Difficulty.EASY);
    }

    @Override
    public boolean canTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        // No per-tick race logic. GraceSystem's tick still runs for these players, since it does
        // not consult canTick.
        return false;
    }

    @Override
    public void onRaceSet(SupernaturalRaceInstance instance, LivingEntity living) {
        // Apply the smite and species skill restrictions for the new race.
        RaceUtil.enforceSmiteRestriction(living);
        // Runs each time a graceless race is set, including demotions from GraceSystem.
        RaceUtil.enforceSpeciesSkills(living);
    }
}
