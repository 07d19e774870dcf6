/*
 * Tests the body commands. Leaving makes a body entity that keeps the player's position and
 * health, and returning removes the body and puts its position and health back on the player. If
 * the body is killed while the player is away, the player dies at the body's spot and a flesh
 * block is left there. Restore discards nearby bodies and puts the player back at the origin at
 * full health.
 */
package io.github.gartetec.waywardcraft.possession;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.flesh.FleshBlockEntity;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bodies: leaving one behind, returning to it, and dying with it. */
class BodyTest {
    final Start s = Start.boot("--op");

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    BodyEntity bodyNear(ServerPlayer p) {
        // Returns the first body within 30 blocks of the player's box, or null if there is none.
        return p.level().getEntitiesOfClass(BodyEntity.class, p.getBoundingBox().inflate(30)).stream().findFirst().orElse(null);
    }

    @AfterEach
    void restore() {
        ServerPlayer p = s.player();
        // Discarding bodies keeps bodyNear in the next test from finding one left by this test.
        p.level().getEntitiesOfClass(BodyEntity.class, p.getBoundingBox().inflate(30)).forEach(Entity::discard);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        p.setHealth(p.getMaxHealth());
        s.take();
    }

    @Test
    void aPlayerLeavesItsBodyAndReturnsToIt() {
        ServerPlayer p = s.player();
        p.teleportTo(s.server.overworld(), 6.5, 64, 6.5, 0, 0);
        p.setHealth(15);
        s.run("/waywardcraft body leave");
        BodyEntity body = bodyNear(p);
        assertNotNull(body);
        assertEquals(15, body.getHealth());
        assertEquals(6.5, body.getX(), 1e-6);

        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        // The new position and health of 20 show that return takes both from the body: x 6.5 and
        // health 15.
        p.setHealth(20);
        s.run("/waywardcraft body return");
        assertTrue(body.isRemoved());
        assertEquals(6.5, p.getX(), 1e-6);
        assertEquals(15, p.getHealth());
    }

    @Test
    void whenTheBodyDiesItsOwnerDiesThereAndLeavesRemains() {
        ServerPlayer p = s.player();
        p.teleportTo(s.server.overworld(), -6.5, 64, 6.5, 0, 0);
        s.run("/waywardcraft body leave");
        BodyEntity body = bodyNear(p);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        s.run("tick 1");
        // A generic hit of 1000 kills the body while its owner stands elsewhere.
        body.hurt(body.damageSources().generic(), 1000);
        assertTrue(p.isDeadOrDying());
        assertEquals(-6.5, p.getX(), 1e-6);
        // The remains sit in the block containing the body's spot: (-6.5, 64, 6.5) lies in block
        // (-7, 64, 6).
        assertTrue(s.server.overworld().getBlockEntity(new BlockPos(-7, 64, 6)) instanceof FleshBlockEntity);
        // Respawning and removing the flesh block leave a living player and a clear floor for the
        // next test.
        s.server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
        s.server.overworld().removeBlock(new BlockPos(-7, 64, 6), false);
    }
}
