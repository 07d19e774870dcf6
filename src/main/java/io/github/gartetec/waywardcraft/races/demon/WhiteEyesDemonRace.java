package io.github.gartetec.waywardcraft.races.demon;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.races.DivineRace;
import io.github.gartetec.waywardcraft.races.RaceStats;

/**
 * The white-eyed demon species, with the demon stat baseline of tier 4.
 */
public class WhiteEyesDemonRace extends DivineRace {
    public WhiteEyesDemonRace() {
        super("white_eyes_demon", 0.0, 0.0, 0.0, SupernaturalRace.Difficulty.HARD, true);
        RaceStats.apply(this, "white_eyes_demon", RaceStats.demon(4));
    }
}
