/*
 * Each test boots its own server game with operator rights and checks the replies of /waywardcraft
 * goto and the deal subcommands when no deal exists. restore teleports the player back to the
 * overworld at 0.5, 64, 0.5 and drains output between tests.
 */
package io.github.gartetec.waywardcraft.command;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.HeavenHelper;
import java.util.List;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** OperatorCommands (deals with a sealed deal are in DealSystemTest). */
class OperatorCommandsTest {
    private final Start s = Start.boot("--op");

    @AfterEach
    void restore() {
        // Undoes any goto, so the player is in the overworld again.
        s.player().teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    @Test
    void gotoTakesTheOperatorToADimensionsSpawn() {
        assertEquals(List.of("Went to waywardcraft:heaven."), s.run("/waywardcraft goto waywardcraft:heaven"));
        assertTrue(HeavenHelper.isHeaven(s.player().level()));
        // An unknown or malformed id only gets a reply; the player stays in heaven.
        assertEquals(List.of("No dimension nowhere."), s.run("/waywardcraft goto nowhere"));
        assertEquals(List.of("No dimension Bad Id!."), s.run("/waywardcraft goto Bad Id!"));
        assertTrue(HeavenHelper.isHeaven(s.player().level()));
        s.run("/waywardcraft goto minecraft:overworld");
        assertSame(Level.OVERWORLD, s.player().level().dimension());
    }

    @Test
    void dealsWithNothingToSettle() {
        assertEquals(List.of("No deal is being made."), s.run("/waywardcraft deals sessions"));
        assertEquals(List.of("No deal #42."), s.run("/waywardcraft deals collect 42"));
        assertEquals(List.of("No deal #42."), s.run("/waywardcraft deals redeem 42"));
        // -1 is refused by the integer argument's lower bound of 0 before the command runs.
        assertEquals("Integer must not be less than 0, found -1", s.run("/waywardcraft deals redeem -1").get(0));
    }
}
