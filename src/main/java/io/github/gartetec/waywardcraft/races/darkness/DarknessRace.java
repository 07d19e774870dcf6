/*
 * Declares the darkness species: a hard divine race given zero for each numeric value and false
 * for the final flag.
 */
package io.github.gartetec.waywardcraft.races.darkness;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.races.DivineRace;

/** The darkness species. */
public class DarknessRace extends DivineRace {
    public DarknessRace() {
        super("darkness", 0.0, 0.0, 0.0, SupernaturalRace.Difficulty.HARD, false);
    }
}
