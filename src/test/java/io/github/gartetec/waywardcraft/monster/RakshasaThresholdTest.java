package io.github.gartetec.waywardcraft.monster;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rakshasa's thresholds: only doors she placed let her pass; breaking one frees it. */
class RakshasaThresholdTest {
    static final Start S = Start.boot("--op");
    static final String REFUSED = "The threshold will not let you pass. It is not yours.";
    static final BlockPos MINE = new BlockPos(4, 64, 4), OTHER = new BlockPos(6, 64, 4), SET = new BlockPos(8, 64, 4);

    static { // the first-login choice, as the picker screens send it: human, named "Player"
        RaceChoice.choose(S.player(), false);
        RaceChoice.chooseName(S.player(), "Player", "");
        S.take();
    }

    static void race(String id) {
        RaceAPI.getRaceFrom(S.player()).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", id)), false);
    }

    /** A right click on {@code pos}'s top face with what is in the main hand, as the host handles it. */
    static InteractionResult click(BlockPos pos) {
        ServerPlayer p = S.player();
        return p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false));
    }

    /** Places a dark oak door from the hand on the floor under {@code pos}. */
    static void placeDoor(BlockPos pos) {
        S.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DARK_OAK_DOOR));
        click(pos.below());
        assertTrue(S.player().level().getBlockState(pos).is(Blocks.DARK_OAK_DOOR));
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        race("human");
        for (BlockPos pos : List.of(MINE, OTHER, SET)) {
            p.gameMode.destroyBlock(pos.above());
            p.gameMode.destroyBlock(pos);
        }
        for (Entity e : p.serverLevel().getAllEntities()) if (e != p) e.discard();
        p.getInventory().clearContent();
        S.take();
    }

    @Test
    void aRakshasaPassesOnlyHerOwnThresholdsAndBreakingOneFreesIt() {
        ServerPlayer p = S.player();
        placeDoor(OTHER);                                                  // placed while still human
        p.level().setBlockAndUpdate(SET, Blocks.DARK_OAK_DOOR.defaultBlockState()); // set straight into the level
        race("rakshasa");
        placeDoor(MINE);
        p.level().setBlockAndUpdate(MINE.above(), Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        S.take();

        assertNotEquals(InteractionResult.FAIL, click(MINE));
        assertNotEquals(InteractionResult.FAIL, click(MINE.above()));      // the upper half is the same threshold
        assertEquals(List.of(), S.take());
        for (BlockPos pos : List.of(OTHER, SET)) {
            assertEquals(InteractionResult.FAIL, click(pos));
            assertEquals(List.of(REFUSED), S.take());
        }

        p.gameMode.destroyBlock(MINE.above());                               // breaking either half frees it
        p.level().setBlockAndUpdate(MINE, Blocks.DARK_OAK_DOOR.defaultBlockState());
        assertEquals(InteractionResult.FAIL, click(MINE));
        assertEquals(List.of(REFUSED), S.take());

        race("human");                                                     // anyone else uses any threshold
        assertNotEquals(InteractionResult.FAIL, click(OTHER));
        assertEquals(List.of(), S.take());
    }
}
