/*
 * Sets up the arch-angel species as a hard divine race built from fixed constructor values, then
 * given the tier-4 angel stats through RaceStats.
 */
package io.github.gartetec.waywardcraft.races.arch_angel;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.races.DivineRace;
import io.github.gartetec.waywardcraft.races.RaceStats;

/**
 * The arch-angel species, with the angel stat baseline of tier 4.
 */
public class ArchAngelRace extends DivineRace {
    public ArchAngelRace() {
        super("arch_angel", 1000.0, 10.0, 0.1, SupernaturalRace.Difficulty.HARD, false);
        RaceStats.apply(this, "arch_angel", RaceStats.angel(4));
    }
}
