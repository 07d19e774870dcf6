/*
 * Checks the void in two ways: a free ghost survives lethal generic damage but dies from
 * `fellOutOfWorld` damage, and an NPC held far below the world's build floor dies within one tick.
 * The ghost comes from the `goto` command to heaven, which the test asserts turns the player into
 * a ghost.
 */
package io.github.gartetec.waywardcraft.possession;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The void: its death goes through whatever would cancel it, and what falls far enough dies. */
class VoidDeathTest {
    final Start s = Start.boot("--op");

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @Test
    void theVoidKillsEvenAnUndyingFreeGhostAndAnythingFarBelowTheWorld() {
        // Going to `waywardcraft:heaven` is what makes the player a ghost; the next line asserts
        // it.
        s.run("/waywardcraft goto waywardcraft:heaven");
        ServerPlayer ghost = s.player();
        assertTrue(GhostUtil.isGhost(ghost));
        ghost.hurt(ghost.damageSources().generic(), 1000);
        assertTrue(ghost.isAlive()); // a free ghost's death is only a wound...
        // The first hit left the player in its damage-immunity window; clearing it lets the void
        // damage count.
        ghost.invulnerableTime = 0;
        ghost.hurt(ghost.damageSources().fellOutOfWorld(), 1000);
        assertTrue(ghost.isDeadOrDying()); // ...but not in the void

        HumanEntity man = WaywardEntities.HUMAN.get().create(s.server.overworld());
        // The NPC is put 300 blocks below the overworld's minimum build height.
        man.moveTo(0.5, s.server.overworld().getMinBuildHeight() - 300, 0.5);
        s.server.overworld().addFreshEntity(man);
        // With gravity off it stays at that depth, so a single tick decides the result.
        man.setNoGravity(true);
        s.run("tick 1");
        assertTrue(man.isDeadOrDying());
        man.discard();
    }
}
