/*
 * Drives the player through hell-gate and Purgatory-gate travel by placing blocks and the player,
 * then advancing the server with "tick N" and reading the messages the player received. One test
 * puts a HELL_PORTAL block at POOL in the overworld, stands the player in it, checks it reached
 * Hell, then steps into the return pool beside the arrival point and checks it is back in the
 * overworld. The other kills a vampire player so it respawns in Purgatory, stands it on the gate,
 * and checks it is held until the hold runs out. restore puts the world and player back and waits
 * out the portal cooldown so the next test can use a portal.
 */
package io.github.gartetec.waywardcraft.realm;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.hell.HellGates;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.purgatory.PurgatorySystem;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Walking into a hell gate's pool and stepping on Purgatory's gate, as the host runs them each tick. */
class PortalWalkTest {
    /**
     * An instance field, so boot is called for each test instance.
     */
    private final Start s = Start.boot("--op");
    private static final BlockPos POOL = new BlockPos(5, 63, 5);

    @AfterEach
    void restore() {
        // A test that fails mid-way can leave the player dead, so it is respawned first; respawn
        // gives a new player object, which is why p is read only afterwards.
        if (s.player().isDeadOrDying()) s.server.getPlayerList().respawn(s.player(), false, Entity.RemovalReason.KILLED);
        ServerPlayer p = s.player();
        // Turns the pool back into stone; flag 3 updates neighbours and sends the change to
        // clients.
        s.server.overworld().setBlock(POOL, Blocks.STONE.defaultBlockState(), 3);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Clears the stored HellGates.RETURN_KEY entry so the next trip starts without it.
        p.getPersistentData().remove(HellGates.RETURN_KEY);
        // Undoes the forced on-ground state set in the Purgatory test.
        p.setOnGround(false);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        s.run("tick 301"); // portal cooldown runs out
    }

    @Test
    void walkingIntoThePoolsGoesDownAndBackUp() {
        s.server.overworld().setBlock(POOL, WaywardBlocks.HELL_PORTAL.get().defaultBlockState(), 3);
        // y 63 matches POOL's y, so the player's feet are inside the portal block.
        s.player().teleportTo(s.server.overworld(), 5.5, 63, 5.5, 0, 0); // standing in the pool
        // Two ticks give the host's per-tick portal handling time to move the player.
        List<String> down = s.run("tick 2");
        assertTrue(HellHelper.isHell(s.player().level()));
        assertTrue(down.contains("The heat finds you before the light does. This is Hell."), down.toString());

        ServerLevel hell = s.player().serverLevel();
        // For an arrival at (10, 70, 10) this gives the pool at (13, 69, 10).
        BlockPos gate = s.player().blockPosition().offset(3, -1, 0); // the return gate's pool, beside the arrival
        s.run("tick 301"); // the arrival's portal cooldown
        // The feet go to the pool block's own y, as with the overworld pool above.
        s.player().teleportTo(hell, gate.getX() + 0.5, gate.getY(), gate.getZ() + 0.5, 0, 0);
        List<String> up = s.run("tick 2");
        assertSame(Level.OVERWORLD, s.player().level().dimension());
        assertTrue(up.contains("You climb out into cooler air."), up.toString());
    }

    @Test
    void standingOnThePurgatoryGateLetsGoOnlyWhenFree() {
        RaceAPI.getRaceFrom(s.player()).setRace(WaywardRaces.VAMPIRE.get(), false);
        // An invulnerable player ignores the damage, so this must come before hurt.
        s.player().setInvulnerable(false);
        // 1000 damage exceeds any normal player health, so the player dies.
        s.player().hurt(s.player().damageSources().generic(), 1000.0F);
        s.server.getPlayerList().respawn(s.player(), false, Entity.RemovalReason.KILLED);
        // Read again because respawn replaced the player object.
        ServerPlayer p = s.player();
        assertSame(PurgatorySystem.PURGATORY, p.level().dimension());
        BlockPos gate = PurgatorySystem.ensureGate(p.serverLevel());
        // If the block at ensureGate's position is not the gate, the gate is taken to be the block
        // below it.
        if (!p.level().getBlockState(gate).is(WaywardBlocks.PURGATORY_GATE.get())) gate = gate.below();
        // y + 1 puts the player on top of the gate block.
        p.teleportTo(p.serverLevel(), gate.getX() + 0.5, gate.getY() + 1, gate.getZ() + 0.5, 0, 0);
        p.setOnGround(true); // as the client reports it standing there
        // Discards the wake-up messages, so held contains only what the next tick sends.
        s.take();
        List<String> held = s.run("tick 1");
        // The hold message begins with fixed text followed by the time left, so only the start is
        // compared.
        assertTrue(held.size() == 1 && held.get(0).startsWith("Purgatory is not done with you."), held.toString());
        assertSame(PurgatorySystem.PURGATORY, p.level().dimension());
        // 18000 ticks at 20 ticks a second is 15 minutes, the length of the Purgatory hold.
        List<String> out = s.run("tick 18000"); // the hold runs out while it stands on the gate
        assertSame(Level.OVERWORLD, s.player().level().dimension());
        // The release must be the last message sent during those ticks.
        assertEquals("The gate opens, and the trees let you go.", out.get(out.size() - 1));
    }
}
