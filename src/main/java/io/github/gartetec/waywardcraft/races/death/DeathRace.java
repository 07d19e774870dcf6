/*
 * Declares the death species: a hard divine race given zero for each numeric value and false for
 * the final flag.
 */
package io.github.gartetec.waywardcraft.races.death;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.races.DivineRace;

/** The death species. */
public class DeathRace extends DivineRace {
    public DeathRace() {
        super("death", 0.0, 0.0, 0.0, SupernaturalRace.Difficulty.HARD, false);
    }
}
