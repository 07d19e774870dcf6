/*
 * Registers seraphim as a HARD DivineRace and applies the stats that RaceStats.angel builds for 3.
 */
package io.github.gartetec.waywardcraft.races.seraphim;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.races.DivineRace;
import io.github.gartetec.waywardcraft.races.RaceStats;

public class SeraphimRace extends DivineRace {

    public SeraphimRace() {
        super("seraphim", 250, 0.0, 0.0, SupernaturalRace.Difficulty.HARD, false);
        RaceStats.apply(this, "seraphim", RaceStats.angel(3));
    }
}
