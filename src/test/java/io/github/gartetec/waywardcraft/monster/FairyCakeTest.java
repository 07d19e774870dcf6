/*
 * Checks what right-clicking a cake does by race and hunger: a hungry changeling is told a line,
 * gets nausea and strong regeneration and eats a slice; a full tink is told nothing and eats
 * nothing; a hungry human eats a slice with no effects. Each test instance boots a Start and sets
 * a fresh cake at a fixed spot. eat sets the food level, clicks the cake through the server's
 * item-use path and returns the messages; restore removes the cake, clears effects, refills food
 * and drains messages.
 */
package io.github.gartetec.waywardcraft.monster;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Fairies.onCake: a hungry fairy who eats cake grows dizzy and heals; no one else, and not on a full stomach. */
class FairyCakeTest {
    /**
     * Each test instance boots its own Start and takes its player; the cake sits at x 2, z 0 on y
     * 64.
     */
    private final Start s = Start.boot("--op");
    private final ServerPlayer p = s.player();
    private final BlockPos cake = new BlockPos(2, 64, 0);

    /** Right-clicks the cake with an empty hand; returns what the player was told. */
    private List<String> eat(int food) {
        // The food level decides the outcome: 10 leaves room to eat, while at 20 the player can't
        // eat cake at all.
        p.getFoodData().setFoodLevel(food);
        // The hit targets the top of the cake block, so the click is handled as a use on that
        // block.
        p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(cake), Direction.UP, cake, false));
        return s.take();
    }

    private int bites() {
        // BITES is 0 on a fresh cake and rises by one per slice eaten, so 1 means exactly one
        // slice.
        return p.level().getBlockState(cake).getValue(CakeBlock.BITES);
    }

    @AfterEach
    void restore() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.level().removeBlock(cake, false);
        p.removeAllEffects();
        p.getFoodData().setFoodLevel(20);
        s.take();
    }

    @Test
    void aHungryFairyEatingCakeIsDizzyAndHealed() {
        RaceAPI.getRaceFrom(p).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", "changeling")), false);
        p.level().setBlockAndUpdate(cake, Blocks.CAKE.defaultBlockState());
        // Drained before eating so eat returns only what this click produced.
        s.take();
        assertEquals(List.of("Sweet, sweet, sweet..."), eat(10));
        // 3600 ticks of nausea and 1200 of regeneration at amplifier 2, which is level III.
        assertEquals(3600, p.getEffect(MobEffects.CONFUSION).getDuration());
        assertEquals(1200, p.getEffect(MobEffects.REGENERATION).getDuration());
        assertEquals(2, p.getEffect(MobEffects.REGENERATION).getAmplifier());
        assertEquals(1, bites(), "the slice is eaten as ever");
    }

    @Test
    void aFullFairyOrAnyoneElseGetsOnlyCake() {
        RaceAPI.getRaceFrom(p).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", "tink")), false);
        p.level().setBlockAndUpdate(cake, Blocks.CAKE.defaultBlockState());
        s.take();
        assertEquals(List.of(), eat(20)); // not hungry: nothing, not even a bite
        assertFalse(p.hasEffect(MobEffects.CONFUSION));
        assertEquals(0, bites());
        // Same cake, now human, with room to eat: the slice goes but no effects follow.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        assertEquals(List.of(), eat(10));
        assertFalse(p.hasEffect(MobEffects.CONFUSION));
        assertFalse(p.hasEffect(MobEffects.REGENERATION));
        assertEquals(1, bites(), "a human just eats");
    }
}
