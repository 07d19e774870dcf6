/*
 * Declares the special_child species as a DivineRace with HARD difficulty; the constructor passes
 * fixed arguments and adds no behavior.
 */
package io.github.gartetec.waywardcraft.races.special_child;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.races.DivineRace;

/** The Special Child species layer. */
public class SpecialChildRace extends DivineRace {
    public SpecialChildRace() {
        super("special_child", 0, 0, 0, SupernaturalRace.Difficulty.HARD, false);
    }
}
