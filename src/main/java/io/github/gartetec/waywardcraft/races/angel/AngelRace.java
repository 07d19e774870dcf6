/*
 * Registers the angel race as a hard-difficulty divine race under the id "angel", then applies the
 * stats from RaceStats.angel(1) to it.
 */
package io.github.gartetec.waywardcraft.races.angel;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.races.DivineRace;
import io.github.gartetec.waywardcraft.races.RaceStats;

public class AngelRace extends DivineRace {
    public AngelRace() {
        super("angel", 100, 0D, 0D, SupernaturalRace.Difficulty.HARD, false);

        RaceStats.apply(this, "angel", RaceStats.angel(1));
    }
}
