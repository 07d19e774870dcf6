/*
 * Sets up a hard-difficulty divine demon race. It passes zeros to DivineRace, then hands the race
 * to RaceStats.apply with the tier-3 demon preset under its id.
 */
package io.github.gartetec.waywardcraft.races.knight_of_hell_demon;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.races.DivineRace;
import io.github.gartetec.waywardcraft.races.RaceStats;

/** Demon race whose stats come from the tier-3 demon preset. */
public class KnightOfHellDemonRace extends DivineRace {

    public KnightOfHellDemonRace() {
        super("knight_of_hell_demon", 0.0, 0.0, 0.0, Difficulty.HARD, true);
        RaceStats.apply(this, "knight_of_hell_demon", RaceStats.demon(3));
    }
}
