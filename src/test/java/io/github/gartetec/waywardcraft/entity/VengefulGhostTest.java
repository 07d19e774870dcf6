/*
 * Checks the vengeful ghost that can rise from a person the player kills. It rests hidden for a
 * while, then appears two blocks behind the player with a single message. A wooden sword does
 * nothing to it, and an iron sword drives it off without killing it. ghosts() lists live ghosts
 * within 64 blocks of the player. Restore discards entities, clears the remains near the kill
 * spot, and resets the player's hand, effects, freezing, health and karma.
 */
package io.github.gartetec.waywardcraft.entity;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Vengeful ghost: a person the player killed rises, shows itself behind its killer, and only iron drives it off. */
class VengefulGhostTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();
    private final ServerLevel level = p.serverLevel();

    private List<VengefulGhostEntity> ghosts() {
        return level.getEntitiesOfClass(VengefulGhostEntity.class, p.getBoundingBox().inflate(64), Entity::isAlive);
    }

    @AfterEach
    void restore() {
        for (Entity e : level.getAllEntities()) if (e != p) e.discard();
        for (BlockPos pos : BlockPos.betweenClosed(-2, 64, 1, 2, 66, 5)) level.removeBlock(pos, false); // the remains
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.removeAllEffects();
        p.setTicksFrozen(0);
        p.setHealth(p.getMaxHealth());
        s.run("/waywardcraft karma set Player 0");
        s.take();
    }

    @Test
    void aKilledPersonsGhostShowsItselfBehindItsKillerAndOnlyIronDrivesItOff() {
        // Kills up to 200 frozen humans until a ghost exists. At the one-in-five chance the
        // comment gives, no ghost at all has odds of 0.8^200, about 4e-20.
        for (int i = 0; i < 200 && ghosts().isEmpty(); i++) { // one in five rises
            HumanEntity man = WaywardEntities.HUMAN.get().create(level);
            man.moveTo(0.5, 64, 3.5, 0, 0);
            man.setNoAi(true);
            level.addFreshEntity(man);
            man.hurt(p.damageSources().playerAttack(p), 1000.0F);
            // Drops from each kill are discarded so they do not pile up across rounds.
            level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, p.getBoundingBox().inflate(8)).forEach(Entity::discard);
        }
        VengefulGhostEntity ghost = ghosts().get(0);
        // 99 ticks stays just short of the earliest showing at 100.
        s.run("tick 99");
        assertFalse(ghost.shown(), "it rests 100 to 299 ticks first");
        List<String> said = new ArrayList<>();
        // Steps one tick at a time, for up to 200 more, collecting every output line. An extra or
        // missing message then shows up in the list compared below.
        for (int t = 0; t < 200 && !ghost.shown(); t++) said.addAll(s.run("tick 1"));
        assertTrue(ghost.shown(), "it shows itself to the one it holds a grudge against");
        // Right behind the player means 2.0 blocks, within 0.01.
        assertEquals(2.0, ghost.distanceTo(p), 0.01); // right behind the player
        assertEquals(List.of("A vengeful ghost has found you."), said);

        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_SWORD));
        p.attack(ghost);
        assertTrue(ghost.shown(), "wood passes through it");
        assertTrue(ghost.isAlive());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // The player's invulnerableTime is reset before the second blow.
        p.invulnerableTime = 0;
        p.attack(ghost);
        assertFalse(ghost.shown(), "iron drives it away");
        assertTrue(ghost.isAlive());
    }
}
