/*
 * Checks salt against a player switched between human and demon races, with all the salt placed
 * around (20, 20) in the overworld. One test puts a salt block under the player and compares
 * health and push before and after the switch; the other rings the player with salt lines and then
 * lifts it well above them. restore resets that area, the race, position, velocity and health
 * after each test.
 */
package io.github.gartetec.waywardcraft.ghost;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Salt: it burns the repelled who stand on it, and a loop of it boxes them in. */
class SaltTest {
    /**
     * Each test instance boots with op rights and keeps the player and overworld as fields for the
     * tests and restore.
     */
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    final ServerLevel level = s.server.overworld();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Resets the 9 by 9 square x 16..24, z 16..24: stone floor at y 63 and air at y 64, which
        // covers the salt block at (20, 63, 20) and the loop at 17 and 23.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
            level.setBlock(new BlockPos(20 + x, 63, 20 + z), Blocks.STONE.defaultBlockState(), 3);
            level.removeBlock(new BlockPos(20 + x, 64, 20 + z), false);
        }
        p.teleportTo(level, 0.5, 64, 0.5, 0, 0);
        // The demon test pushes the player, so its velocity is zeroed as well as its position
        // reset.
        p.setDeltaMovement(0, 0, 0);
        p.setHealth(p.getMaxHealth());
        s.take();
    }

    @Test
    void saltBurnsADemonStandingOnItButNotAHuman() {
        level.setBlock(new BlockPos(20, 63, 20), WaywardBlocks.SALT_BLOCK.get().defaultBlockState(), 3);
        // x 20.8 is 0.3 east of the block's centre at 20.5, so a push away from the centre has a
        // positive x.
        p.teleportTo(level, 20.8, 64, 20.5, 0, 0);
        s.run("tick 100"); // (bursts come at most every 100 ticks of game time)
        // As a human the player takes no damage over the whole 100 ticks.
        assertEquals(p.getMaxHealth(), p.getHealth());

        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        // After the switch to demon, a single tick must both hurt and push.
        s.run("tick 1");
        assertTrue(p.getHealth() < p.getMaxHealth());
        assertTrue(p.getDeltaMovement().x > 0); // pushed off, away from the block's centre
    }

    @Test
    void aSaltLoopHoldsADemonUnderItsLid() {
        // For i from -3 to 3 this lays four sides of 7 salt lines at y 64, on z 17, z 23, x 17 and
        // x 23; the corners are shared, so 24 blocks form a closed square.
        for (int i = -3; i <= 3; i++) {
            for (BlockPos at : new BlockPos[] {new BlockPos(20 + i, 64, 17), new BlockPos(20 + i, 64, 23),
                    new BlockPos(17, 64, 20 + i), new BlockPos(23, 64, 20 + i)}) {
                level.setBlock(at, WaywardBlocks.SALT_LINE.get().defaultBlockState(), 3);
            }
        }
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        // Puts the demon in the centre of the square and lets one tick pass before the leap.
        p.teleportTo(level, 20.5, 64, 20.5, 0, 0);
        s.run("tick 1");
        p.setPos(20.5, 75, 20.5); // leaps up out of the box
        s.run("tick 1");
        // The top of the player's bounding box must stay below y 68, four blocks above the floor
        // at y 64.
        assertTrue(p.getY() + p.getBbHeight() < 64 + 4, "held under the lid, at " + p.getY());
    }
}
