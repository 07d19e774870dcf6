/*
 * Creates the hard divine race registered as "god", then applies tier-5 angel stats through
 * RaceStats, after the superclass constructor has finished.
 */
package io.github.gartetec.waywardcraft.races.god;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.races.DivineRace;
import io.github.gartetec.waywardcraft.races.RaceStats;

/**
 * God — a hard divine race using angel tier 5 stats.
 */
public class GodRace extends DivineRace {

    public GodRace() {
        super("god", 8000, 80, 10, SupernaturalRace.Difficulty.HARD, false);
        RaceStats.apply(this, "god", RaceStats.angel(5));
    }
}
