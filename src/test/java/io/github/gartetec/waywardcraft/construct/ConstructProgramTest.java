/*
 * Records work with the Construct Recorder by driving the player through the calls a client's
 * clicks would reach: right-clicks on chests, shift-clicks in their menus, and a drop.
 * useRecorder() is called three times in order: the first two uses ready the recorder and start
 * recording, and the third ends it and reports the steps. The recorder is then used on the
 * construct to teach it, the world is reset to how it was before the work, and the construct is
 * left to repeat it. After each test restore() clears the chests, loose items, constructs and
 * player.
 */
package io.github.gartetec.waywardcraft.construct;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Work recorded with the Construct Recorder, taught to a construct, and carried out by it. */
class ConstructProgramTest {
    static final Start S = Start.boot("--op");
    /**
     * Two chest spots six blocks apart, one on either side of the origin's x. Both are cleared to
     * air after each test.
     */
    static final BlockPos A = new BlockPos(3, 64, 2), B = new BlockPos(-3, 64, 2);

    static ChestBlockEntity chest(BlockPos pos) {
        return (ChestBlockEntity) S.player().level().getBlockEntity(pos);
    }

    /** The player right-clicks the chest with the hand selected (an empty one). */
    static void open(BlockPos pos) {
        ServerPlayer p = S.player();
        // With an empty hand, a right-click at the block's centre on its top face opens the
        // chest's menu.
        p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Shift-clicks the slot of the open menu that holds iron. */
    static void shiftClickIron() {
        ServerPlayer p = S.player();
        // A chest menu lists the chest's slots before the player's. So the first iron found is in
        // the chest when taking out, and in the player's inventory when the chest is empty, as B
        // is. If no slot holds iron, orElseThrow fails the test.
        Slot s = p.containerMenu.slots.stream().filter(x -> x.getItem().is(Items.IRON_INGOT)).findFirst().orElseThrow();
        p.containerMenu.quickMoveStack(p, s.index);
    }

    /**
     * The recorder must sit in slot 0. Leaving slot 1 selected afterwards keeps the hand empty for
     * the chest clicks and shift-clicks that follow. Returns what the player was told by the use.
     */
    static List<String> useRecorder() {
        ServerPlayer p = S.player();
        p.getInventory().selected = 0;
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        p.getInventory().selected = 1;
        return S.take();
    }

    static List<ItemEntity> loose() {
        // Finds the live item entities within 16 blocks of the origin block, such as the tossed
        // iron and anything else dropped there.
        return S.player().serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(0, 64, 0)).inflate(16), e -> e.isAlive());
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        p.closeContainer();
        p.connection.takeOpenedScreens();
        Recording.stop(p);
        for (ConstructEntity c : p.serverLevel().getEntitiesOfClass(ConstructEntity.class, new AABB(new BlockPos(0, 64, 0)).inflate(32), c -> c.isAlive()))
            c.discard();
        loose().forEach(ItemEntity::discard);
        p.serverLevel().setBlock(A, Blocks.AIR.defaultBlockState(), 3);
        p.serverLevel().setBlock(B, Blocks.AIR.defaultBlockState(), 3);
        p.getInventory().clearContent();
        p.getInventory().selected = 0;
        p.setShiftKeyDown(false);
        p.giveExperienceLevels(-p.experienceLevel);
        p.teleportTo(0.5, 64, 0.5);
        S.run("/waywardcraft karma set Player 0");
        S.take();
    }

    @Test
    void aTaughtProgramIsCarriedOutFromChestToChest() {
        ConstructEntity c = ConstructControlTest.raise();
        ServerPlayer p = S.player();
        p.serverLevel().setBlock(A, Blocks.CHEST.defaultBlockState(), 3);
        p.serverLevel().setBlock(B, Blocks.CHEST.defaultBlockState(), 3);
        chest(A).setItem(0, new ItemStack(Items.IRON_INGOT, 10));
        p.getInventory().clearContent();
        p.getInventory().setItem(0, new ItemStack(WaywardItems.CONSTRUCT_RECORDER.get()));
        useRecorder();
        useRecorder();
        // The work: take the iron out of one chest, toss four, put the rest in the other chest.
        open(A);
        shiftClickIron();
        p.closeContainer();
        int slot = 0;
        while (!p.getInventory().getItem(slot).is(Items.IRON_INGOT)) slot++;
        // Four ingots are split off the stack and dropped, leaving six to put in B.
        p.drop(p.getInventory().removeItem(slot, 4), true);
        open(B);
        shiftClickIron();
        p.closeContainer();
        List<String> done = useRecorder();
        // Taking from A and putting into B each count as a container step, and the toss counts as
        // a drop.
        assertEquals(List.of("Recorded: 3 steps: 2 container, 1 drop. Use it on your construct to teach it."), done);
        // The recorder is in slot 0, so using the construct with it in hand teaches the recorded
        // work.
        p.getInventory().selected = 0;
        p.interactOn(c, InteractionHand.MAIN_HAND);
        S.take();
        // The world as it was before the work; the player stands off where it can't pick anything up.
        loose().forEach(ItemEntity::discard);
        chest(B).clearContent();
        chest(A).setItem(0, new ItemStack(Items.IRON_INGOT, 10));
        p.getInventory().clearContent();
        p.teleportTo(0.5, 64, -12.5);
        S.run("tick 200");
        assertTrue(chest(A).isEmpty(), "taken out of the first chest");
        // Ten are taken and four tossed, so six reach B.
        assertEquals(6, chest(B).getItem(0).getCount(), "put in the second: " + chest(B).getItem(0));
        assertEquals(4, loose().stream().filter(e -> e.getItem().is(Items.IRON_INGOT)).mapToInt(e -> e.getItem().getCount()).sum(), "and four tossed");
        assertEquals(0, Worker.count(c, Items.IRON_INGOT));
    }

    @Test
    void workThatMovesNothingIsNotRecordedOrTaught() {
        ConstructEntity c = ConstructControlTest.raise();
        ServerPlayer p = S.player();
        p.serverLevel().setBlock(A, Blocks.CHEST.defaultBlockState(), 3);
        p.getInventory().clearContent();
        p.getInventory().setItem(0, new ItemStack(WaywardItems.CONSTRUCT_RECORDER.get()));
        p.getInventory().selected = 0;
        // Used on the construct before anything is recorded, the recorder only says that it holds
        // no work.
        p.interactOn(c, InteractionHand.MAIN_HAND);
        assertEquals(List.of("The recorder holds no work yet."), S.take());
        useRecorder();
        useRecorder();
        open(A); // looked into, nothing taken
        p.closeContainer();
        // A recording in which nothing was moved ends without steps, so the construct's job is not
        // set to PROGRAM.
        assertEquals(List.of("Nothing was done: nothing recorded."), useRecorder());
        assertNotEquals(ConstructOrders.Job.PROGRAM, c.orders().job);
    }
}
