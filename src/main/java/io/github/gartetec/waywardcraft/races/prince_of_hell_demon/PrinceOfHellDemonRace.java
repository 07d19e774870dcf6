/*
 * Registers prince_of_hell_demon as a HARD DivineRace and applies the stats that RaceStats.demon
 * builds for 3.
 */
package io.github.gartetec.waywardcraft.races.prince_of_hell_demon;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.races.DivineRace;
import io.github.gartetec.waywardcraft.races.RaceStats;

public class PrinceOfHellDemonRace extends DivineRace {

    public PrinceOfHellDemonRace() {
        super("prince_of_hell_demon", 0, 0.0, 0, SupernaturalRace.Difficulty.HARD, true);
        RaceStats.apply(this, "prince_of_hell_demon", RaceStats.demon(3));
    }
}
