/*
 * Tests that the waywardcraft:allowwhiteeyes game rule decides whether a Knight of Hell can buy
 * the demon tree's white_eyes_demon node. Before each test the shared player is made a Knight of
 * Hell holding demon_promotion. One test turns the rule on and buys the node with the client's
 * unlock packet; the other leaves the rule at its default and tries the unlock command. After each
 * test, restore turns the rule off, resets the demon tree, zeroes its points and runs the mod's
 * reset command, so the tests do not depend on their order.
 */
package io.github.gartetec.waywardcraft.races;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.network.C2SUnlockSkillPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Game rules: waywardcraft:allowwhiteeyes (off by default) locks the demon tree's White Eyes node. */
class TopTierLockTest {
    /**
     * Static, so the server is booted once for the class and every test works on the same player.
     */
    private static final Start start = Start.boot("--op");
    private static final ResourceLocation DEMON = ResourceLocation.fromNamespaceAndPath("waywardcraft", "demon");

    private SupernaturalRace race() {
        // orElseThrow makes a test fail with NoSuchElementException if the player has no race set.
        return RaceAPI.getRaceFrom(start.player()).getRace().orElseThrow().getRace();
    }

    /** A Knight of Hell past the promotion node; no tick runs here, so no awakening is rolled. */
    @BeforeEach
    void aKnightOfHell() {
        RaceAPI.getRaceFrom(start.player()).setRace(WaywardRaces.KNIGHT_OF_HELL_DEMON.get(), false);
        start.run("/skilltree unlock Player waywardcraft:demon demon_promotion");
    }

    @AfterEach
    void restore() {
        start.run("/gamerule waywardcraft:allowwhiteeyes false");
        start.run("/skilltree reset Player waywardcraft:demon");
        // Subtracts the current balance so it ends at zero: with 20 left the command is "-20", and
        // with none left it is "-0".
        start.run("/skilltree points Player waywardcraft:demon -" + SkillAPI.getPoints(start.player(), DEMON));
        start.run("/waywardcraft reset Player");
    }

    @Test
    void whiteEyesIsBoughtOnceTheRuleAllowsIt() {
        start.run("/gamerule waywardcraft:allowwhiteeyes true");
        // The assertion below expects all 20 of these points to be spent by the purchase.
        start.run("/skilltree points Player waywardcraft:demon 20");
        // Sent as the skill screen would send it; the race and points are checked on the next
        // lines with no tick in between.
        PacketDistributor.sendToServer(new C2SUnlockSkillPayload(DEMON, "white_eyes_demon"));
        assertSame(WaywardRaces.WHITE_EYES_DEMON.get(), race());
        assertEquals(0, SkillAPI.getPoints(start.player(), DEMON));
    }

    @Test
    void whiteEyesIsRefusedWhileTheRuleIsOff() {
        // Confirms the rule is at its default of false before the unlock is tried, so the refusal
        // comes from the rule.
        assertEquals(List.of("Gamerule waywardcraft:allowwhiteeyes is currently set to: false"),
                start.run("/gamerule waywardcraft:allowwhiteeyes"));
        List<String> out = start.run("/skilltree unlock Player waywardcraft:demon white_eyes_demon");
        // The whole command output is the failure message, so a different refusal shows up in the
        // report.
        assertTrue(out.contains("This world does not allow that."), out.toString());
        // A refused unlock must leave the race unchanged.
        assertSame(WaywardRaces.KNIGHT_OF_HELL_DEMON.get(), race());
    }
}
