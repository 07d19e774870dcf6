/*
 * Checks the karma given for curing a zombie villager. cure spawns a still zombie villager two
 * blocks ahead, weakens it if asked, gives it a golden apple through an interaction, waits 6001
 * ticks and returns the lines sent meanwhile. With weakness, karma must rise by 10 and a villager
 * must be present; without it, karma stays at 0 and the apple stays in the hand. restore sets
 * karma back to 0 and removes every other entity, so no cured villager carries into the next test.
 */
package io.github.gartetec.waywardcraft.karma;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Mercy: curing a zombie villager (golden apple while weakened) lightens the curer's karma. */
class CureKarmaTest {
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();

    @AfterEach
    void restore() {
        KarmaAPI.set(p, 0);
        for (Entity e : p.serverLevel().getAllEntities()) if (e != p) e.discard();
        p.getInventory().clearContent();
        s.take();
    }

    /** Feeds a still zombie villager two blocks ahead a golden apple and waits out the longest cure. */
    private List<String> cure(boolean weakened) {
        ServerLevel level = p.serverLevel();
        ZombieVillager zv = EntityType.ZOMBIE_VILLAGER.create(level);
        zv.moveTo(0.5, 64, 2.5, 0, 0);
        zv.setNoAi(true);
        level.addFreshEntity(zv);
        // The weakness is added before the interaction, because the second test shows the apple
        // does nothing to a zombie villager that is not weakened.
        if (weakened) zv.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 7000, 0));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLDEN_APPLE));
        p.interactOn(zv, InteractionHand.MAIN_HAND);
        // All messages sent during the wait are returned, so the karma line is caught whenever the
        // cure ends.
        return s.run("tick 6001");
    }

    @Test
    void curingAZombieVillagerLightensKarma() {
        assertTrue(cure(true).contains("Your karma lightens (+10)"));
        assertEquals(10, KarmaAPI.get(p));
        assertFalse(p.serverLevel().getEntitiesOfClass(Villager.class, p.getBoundingBox().inflate(8)).isEmpty(), "cured");
    }

    @Test
    void anAppleWithoutWeaknessCuresNothing() {
        cure(false);
        assertEquals(0, KarmaAPI.get(p));
        assertTrue(p.getMainHandItem().is(Items.GOLDEN_APPLE), "the apple is kept");
    }
}
