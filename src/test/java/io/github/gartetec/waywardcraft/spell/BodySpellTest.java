/*
 * Boots one shared server for the whole class and, once, makes its player a human named "Player".
 * Each test then casts body spells by chat command and checks the replies, energy and body state.
 * `restore` runs after every test and puts the projection, energy, position and all spell
 * cooldowns back to a fixed start. Because of that reset, no test depends on the order the tests
 * run in.
 */
package io.github.gartetec.waywardcraft.spell;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.body.BodyAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Spells on the caster's own soul and body, and those spoken over remains. */
class BodySpellTest {
    /**
     * Static, so every test in the class uses the same booted server and the same player.
     */
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        // Runs once when the class loads, before any test, so every test starts from a chosen race
        // and name.
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        // A test that fails mid-projection would otherwise leave the next test starting outside
        // its body.
        if (AstralProjection.isProjecting(p)) AstralProjection.endProjection(p, true);
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        p.moveTo(0.5, 64, 0.5, 0, 0);
        // Cooldowns are cleared for every registered spell, so a spell cast in one test can be
        // cast again in the next.
        SpellAPI.getSpellRegistry().keys().forEach(id -> SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(id), 0));
        // The result is thrown away, so whatever the reset said is taken before the next test
        // reads any replies.
        S.take();
    }

    @Test
    void astralProjectionLeavesTheBodyAndRecastReturns() {
        ServerPlayer p = S.player();
        assertEquals(List.of("You rise out of yourself. The world grows thin and silver."),
                S.run("/waywardcraft spell astral_projection"));
        assertTrue(AstralProjection.isProjecting(p));
        assertTrue(BodyAPI.hasBody(p));
        assertTrue(p.isInvisible());
        // Energy is refilled to its maximum (100, as the refusal test shows), so the cast cost 20.
        assertEquals(80, EnergyAPI.getEnergy(p), 0.01);
        S.run("tick 40");
        // The 40 ticks are two seconds. If both rates ran, energy would net +0.5 and reach 80.5.
        // It would reach 81 only if regeneration ran with no upkeep, which is what the 80.75 bound
        // catches.
        assertTrue(EnergyAPI.getEnergy(p) < 80.75, "upkeep (0.25/s) against regeneration (0.5/s): " + EnergyAPI.getEnergy(p));
        // The first cast put the spell on cooldown; without this reset the recast would be refused
        // and the player would stay projected.
        SpellAPI.getSpellsFrom(p).setCooldown(WaywardSpells.ASTRAL_PROJECTION.get(), 0);
        S.run("/waywardcraft spell astral_projection");
        assertFalse(AstralProjection.isProjecting(p));
        assertFalse(BodyAPI.hasBody(p));
        assertFalse(p.isInvisible());
    }

    @Test
    void bodySpellRefusalsCostNothing() {
        assertEquals(List.of("You aren't wearing anyone's body."), S.run("/waywardcraft spell appearance_magic"));
        assertEquals(List.of("Name a player to walk into their dreams."), S.run("/waywardcraft spell dream_walk"));
        assertEquals(List.of("You cannot walk into your own dream."), S.run("/waywardcraft spell dream_walk Player"));
        assertEquals(List.of("Hold the arm, leg or torso you mean to sew on (or a body without its head)."),
                S.run("/waywardcraft spell stitching"));
        assertEquals(List.of("Speak it over a body laid out, or one you hold."), S.run("/waywardcraft spell reanimation"));
        String noRemains = "The rite must be spoken over the dead's remains: look at them, or hold them (their head at least).";
        // The three rites share one refusal text; the rite name is the assertion message, so a
        // failure says which one replied differently.
        for (String rite : List.of("resurrection", "raise_ghoul", "raise_zombie"))
            assertEquals(List.of(noRemains), S.run("/waywardcraft spell " + rite), rite);
        // Still at the full 100 after seven refused casts: no refusal took any energy.
        assertEquals(100, EnergyAPI.getEnergy(S.player()), 0.01);
    }
}
