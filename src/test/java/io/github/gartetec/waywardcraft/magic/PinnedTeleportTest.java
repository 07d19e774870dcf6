/*
 * Checks that an NPC pinned by a trapped arrow is not moved by an operator's /tp, while an
 * unpinned one is. demonAt spawns demon NPCs with no AI at z 4.5. The test stands the player at z
 * 0.5 in line with the first NPC and launches a TRAPPED_ARROW along +z, so after 5 ticks only that
 * NPC has been hit. restore discards every entity but the player and moves the player back to the
 * origin, because the server is shared by every test in the class.
 */
package io.github.gartetec.waywardcraft.magic;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** An NPC pinned by a carved arrow can't be teleported away, not even by an operator's /tp. */
class PinnedTeleportTest {
    /**
     * One server is shared by every test, so restore has to clear the NPCs and arrows each test
     * adds.
     */
    static final Start S = Start.boot("--op");

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        for (Entity e : p.serverLevel().getAllEntities()) if (e != p) e.discard();
        p.moveTo(0.5, 64, 0.5, 0, 0);
        S.take();
    }

    /** A still demon NPC at {@code x}, 64, 4.5. */
    static Mob demonAt(double x) {
        ServerPlayer p = S.player();
        Mob mob = WaywardEntities.HUMAN.get().create(p.serverLevel());
        // With no AI the NPC stays where it is placed, so any change in its position can only come
        // from the /tp.
        mob.setNoAi(true);
        // A yaw of 180 turns the NPC to face -z, toward the player's side.
        mob.moveTo(x, 64, 4.5, 180, 0);
        p.serverLevel().addFreshEntity(mob);
        // The race is set after the entity is added to the level, which turns the NPC into a
        // demon.
        RaceAPI.getRaceFrom(mob).setRace(WaywardRaces.DEMON.get(), false);
        return mob;
    }

    @Test
    void aPinnedNpcStaysPutUnderTpWhileAFreeOneMoves() {
        ServerPlayer p = S.player();
        Mob pinned = demonAt(2.5), free = demonAt(6.5);
        p.moveTo(2.5, 64, 0.5, 0, 0);                                  // a devil's-trap arrow into the first
        Arrow arrow = new Arrow(p.serverLevel(), p, new ItemStack(WaywardItems.TRAPPED_ARROW.get()), new ItemStack(Items.BOW));
        // At 1.5 blocks a tick along +z, the arrow covers the 4 blocks from z 0.5 to the first NPC
        // within about three ticks, and the NPC at x 6.5 is not on its line.
        arrow.setDeltaMovement(0, 0, 1.5);
        p.serverLevel().addFreshEntity(arrow);
        S.run("tick 5");
        assertTrue(TrapSystem.isImmobilized(pinned));
        assertFalse(TrapSystem.isImmobilized(free));

        Vec3 at = pinned.position();
        // The UUID picks out the exact NPC, and Vec3 equality compares doubles exactly, so the
        // pinned NPC must not have moved at all.
        S.run("/tp " + pinned.getUUID() + " 10.5 64 10.5");
        assertEquals(at, pinned.position());
        S.run("/tp " + free.getUUID() + " 10.5 64 10.5");
        // The free NPC lands exactly on the given coordinates, so the /tp itself works and only
        // the pin stops it.
        assertEquals(new Vec3(10.5, 64, 10.5), free.position());
    }
}
