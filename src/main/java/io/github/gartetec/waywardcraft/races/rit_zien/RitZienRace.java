/*
 * Registers rit_zien as a HARD DivineRace and applies the stats that RaceStats.angel builds for 2.
 */
package io.github.gartetec.waywardcraft.races.rit_zien;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.races.DivineRace;
import io.github.gartetec.waywardcraft.races.RaceStats;

public class RitZienRace extends DivineRace {

    public RitZienRace() {
        super("rit_zien", 150, 0.0, 0.0, SupernaturalRace.Difficulty.HARD, false);
        RaceStats.apply(this, "rit_zien", RaceStats.angel(2));
    }
}
