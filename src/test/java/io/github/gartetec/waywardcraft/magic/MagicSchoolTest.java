/*
 * Checks that access to a magic school, kept as skill points under waywardcraft:school_ plus the
 * school's id, is opened by a repeating check based on the player's race and on points in
 * read_writings. Every test shares one server and player, so the static block makes the
 * first-login choice once. restore puts back a human with every school revoked and no
 * read_writings points. A test changes the race or the points, runs 40 ticks so the check gets a
 * turn, and reads the result through access. A last test runs an unlock, a reset and a relog
 * through the skilltree commands.
 */
package io.github.gartetec.waywardcraft.magic;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The schools of magic opening on their own every 40 ticks. */
class MagicSchoolTest {
    /**
     * Static, so state one test leaves behind carries into the next unless restore undoes it.
     */
    static final Start S = Start.boot("--op");
    static final ResourceLocation READ = ResourceLocation.fromNamespaceAndPath("waywardcraft", "read_writings");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        // The choice runs once before any test, so the player already has a race and the name
        // Player that the command replies print.
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        for (MagicSchool s : MagicSchool.values()) s.revoke(p);
        // Adding the negative of the current points brings read_writings back to zero whatever a
        // test added, for example 1 + (-1) = 0.
        SkillAPI.addPoints(p, READ, -SkillAPI.getPoints(p, READ));
    }

    static int access(MagicSchool school) {
        // Reads the points under school_ plus the school's id; the tests expect 1 when the school
        // is open and 0 when it is shut.
        return SkillAPI.getPoints(S.player(), ResourceLocation.fromNamespaceAndPath("waywardcraft", "school_" + school.id()));
    }

    @Test
    void nativeSchoolOpensAndReadersLearnHumanMagic() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        // Forty ticks covers one full period of the school check, so access reflects the new race.
        S.run("tick 40");
        assertEquals(1, access(MagicSchool.ENOCHIAN));
        assertEquals(0, access(MagicSchool.HUMAN));
        // A single read_writings point opens the human school on the next check, while DEMONIC
        // stays shut for an angel.
        SkillAPI.addPoints(p, READ, 1);
        S.run("tick 40");
        assertEquals(1, access(MagicSchool.HUMAN));
        assertEquals(0, access(MagicSchool.DEMONIC));
    }

    @Test
    void ghostsHaveNoNativeSchool() {
        RaceAPI.getRaceFrom(S.player()).setRace(WaywardRaces.GHOST.get(), false);
        S.run("tick 40");
        // The school's id is passed as the message, so a failure names the school that opened.
        for (MagicSchool s : MagicSchool.values()) assertEquals(0, access(s), s.id());
    }

    @Test
    void aResetSpellTreeForgetsItsSpellsAndSellsThemAgainAfterARelog() {
        ResourceLocation tracking = ResourceLocation.fromNamespaceAndPath("waywardcraft", "tracking");
        assertEquals(List.of("Unlocked tracking for Player"), S.run("/skilltree unlock @s waywardcraft:generic_magic tracking"));
        assertTrue(SpellAPI.getSpellsFrom(S.player()).knows(tracking));
        assertNotNull(AbilityAPI.getAbilitiesFrom(S.player()).getAbility(tracking));
        assertEquals(List.of("Reset waywardcraft:generic_magic for Player"), S.run("/skilltree reset @s waywardcraft:generic_magic"));
        assertFalse(SpellAPI.getSpellsFrom(S.player()).knows(tracking));
        assertNull(AbilityAPI.getAbilitiesFrom(S.player()).getAbility(tracking));
        // After the reset, the relog must not mark tracking as bought again, so the unlock below
        // succeeds with the same reply as the first one.
        S.run("relog"); // the login's spell sync marks no node bought again
        assertEquals(List.of("Unlocked tracking for Player"), S.run("/skilltree unlock @s waywardcraft:generic_magic tracking"));
        // Resets once more because restore does not touch the skill tree, and tracking would
        // otherwise stay unlocked for the next test.
        S.run("/skilltree reset @s waywardcraft:generic_magic");
    }
}
