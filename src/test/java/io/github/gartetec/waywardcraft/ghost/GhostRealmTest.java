/*
 * Tests how realms treat ghosts, demons and the living, moving the player with the mod's `goto`
 * command. Heaven turns a human into a ghost whose death only damages the soul. A demon there
 * loses health each tick and respawns in Hell. The Nether admits a living player but not a ghost.
 * `restore` resets race to HUMAN, returns the player to the overworld origin and heals it.
 */
package io.github.gartetec.waywardcraft.ghost;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SBecomeGhostPacket;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Realms: Heaven makes free ghosts who can't die there; demons burn in Heaven and respawn in Hell; no ghost enters the Nether. */
class GhostRealmTest {
    final Start s = Start.boot("--op");

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        ServerPlayer p = s.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        p.setHealth(p.getMaxHealth());
        s.take();
    }

    @Test
    void aHumanEnteringHeavenIsAFreeGhostWhoseDeathOnlyWoundsTheSoul() {
        // The command's output must contain the confirmation text for Heaven.
        assertTrue(s.run("/waywardcraft goto waywardcraft:heaven").contains("Went to waywardcraft:heaven."));
        ServerPlayer p = s.player();
        assertTrue(GhostUtil.isGhost(p));
        p.hurt(p.damageSources().generic(), 1000);
        assertTrue(p.isAlive());
        // After 1000 damage the ghost lives on at full health, and the soul damage reads 1.0.
        assertEquals(p.getMaxHealth(), p.getHealth());
        assertEquals(1.0, GhostUtil.getDamagedSoul(p));
    }

    @Test
    void aDemonBurnsInHeavenAndRespawnsInHell() {
        ServerPlayer p = s.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        s.run("/waywardcraft goto waywardcraft:heaven");
        float hp = p.getHealth();
        // One tick in Heaven is enough to lower a demon's health.
        s.run("tick 1");
        assertTrue(p.getHealth() < hp);

        p.hurt(p.damageSources().fellOutOfWorld(), 1000);
        // The respawned player must be in Hell's dimension.
        ServerPlayer back = s.server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
        assertEquals(HellHelper.HELL, back.level().dimension());
    }

    @Test
    void theLivingMayGoToTheNetherButAGhostMayNot() {
        ServerPlayer p = s.player();
        s.run("/waywardcraft goto minecraft:the_nether");
        assertEquals(Level.NETHER, p.level().dimension());
        // The player returns to the overworld so that the death and ghost choice happen there.
        s.run("/waywardcraft goto minecraft:overworld");

        // As in `dieAndRespawn`, a tick passes before the death.
        s.run("tick 1");
        p.hurt(p.damageSources().generic(), 1000);
        PacketDistributor.sendToServer(new C2SBecomeGhostPacket());
        ServerPlayer ghost = s.server.getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
        assertTrue(GhostUtil.isGhost(ghost));
        s.run("/waywardcraft goto minecraft:the_nether");
        // The ghost is still in the overworld after trying to go to the Nether.
        assertEquals(Level.OVERWORLD, ghost.level().dimension());
    }
}
