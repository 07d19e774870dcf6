/*
 * Runs the karma and hell branches of the realm commands on a server booted with an operator
 * player, and checks the exact chat lines and the stored karma. Each test uses the same player.
 * Restore sets karma back to 0, returns the player to the overworld at 0.5, 64, 0.5 and drains
 * pending output, so the next test starts at zero karma on the surface and reads only its own
 * lines.
 */
package io.github.gartetec.waywardcraft.command;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.karma.KarmaAPI;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The karma and hell branches of RealmCommands (ascend is in KarmaSystemTest). */
class RealmCommandsTest {
    /**
     * Booting with "--op" makes the player an operator, which the karma set/add and hell branches
     * need.
     */
    private final Start s = Start.boot("--op");

    @AfterEach
    void restore() {
        KarmaAPI.set(s.player(), 0);
        s.player().teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        // Drains the output from the reset steps above so it does not leak into the next test's
        // first read.
        s.take();
    }

    @Test
    void karmaGetSetAdd() {
        assertEquals(List.of("Player has 0 karma (bound for Heaven)"), s.run("/waywardcraft karma get"));
        assertEquals(List.of("Player has -7 karma (bound for Hell)"), s.run("/waywardcraft karma set Player -7"));
        assertEquals(-7, KarmaAPI.get(s.player()));
        // -7 plus 10 gives 3, and 3 is not below zero, so the player is again bound for Heaven.
        assertEquals(List.of("Your karma lightens (+10)", "Player has 3 karma (bound for Heaven)"),
                s.run("/waywardcraft karma add Player 10"));
        // add clamps to the rail and says what really moved
        assertEquals(List.of("Your karma lightens (+47)", "Player has 50 karma (bound for Heaven)"),
                s.run("/waywardcraft karma add Player 100"));
        // The earlier add of 100 moved karma only from 3 to the rail of 50, which is the +47
        // reported, and get confirms 50 was stored.
        assertEquals(List.of("Player has 50 karma (bound for Heaven)"), s.run("/waywardcraft karma get Player"));
    }

    @Test
    void karmaRefusesBadArguments() {
        // The argument parsers check the ranges before the command body runs, so 51 for set (cap
        // 50) and -101 for add (floor -100) are both refused.
        assertEquals("Integer must not be more than 50, found 51", s.run("/waywardcraft karma set Player 51").get(0));
        assertEquals("Integer must not be less than -100, found -101", s.run("/waywardcraft karma add Player -101").get(0));
        assertEquals("No player was found", s.run("/waywardcraft karma get Nobody").get(0));
        // None of the three refused commands changed karma, so it is still the 0 left by restore.
        assertEquals(0, KarmaAPI.get(s.player()));
    }

    @Test
    void hellTakesTheOperatorDownBesideAReturnGate() {
        s.run("/waywardcraft hell");
        ServerLevel hell = HellHelper.hell(s.server);
        assertSame(hell, s.player().level());
        BlockPos at = s.player().blockPosition();
        // The return gate is expected three blocks east of the player's feet and one block down,
        // at the level of the floor the player stands on.
        assertTrue(hell.getBlockState(at.offset(3, -1, 0)).is(WaywardBlocks.HELL_PORTAL.get()));
    }
}
