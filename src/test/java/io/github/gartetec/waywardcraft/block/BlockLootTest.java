/*
 * Places each of the mod's blocks at one fixed spot and breaks it the way a survival player would,
 * then collects the item entities that spawn around it. The tests compare those items with what
 * each loot table should give. Two blocks are drawn onto the floor by using an item instead of
 * being set directly, so the item used to draw them decides the drop. After each test the spot and
 * the inventory are cleared so drops and held items don't carry over.
 */
package io.github.gartetec.waywardcraft.block;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the mod's blocks drop when a player breaks them, by their loot tables. */
class BlockLootTest {
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();
    private final ServerLevel level = player.serverLevel();
    /**
     * Every helper and test works on this one position, and `restore` clears it afterwards.
     */
    private static final BlockPos AT = new BlockPos(6, 64, -6);

    /** Breaks the block at AT as the player does and returns the items it dropped. */
    private List<Item> breakIt() {
        player.gameMode.destroyBlock(AT);
        // The box is grown by one block on every side to catch drops that scatter a little as they
        // spawn.
        List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(AT).inflate(1));
        // The drops are removed at once so a later break in the same test doesn't count them a
        // second time.
        dropped.forEach(ItemEntity::discard);
        return dropped.stream().map(e -> e.getItem().getItem()).toList();
    }

    private List<Item> breakPlaced(Block block) {
        // `UPDATE_ALL` notifies neighbours and clients, so the block is placed just as it would be
        // in normal play before it is broken.
        level.setBlock(AT, block.defaultBlockState(), Block.UPDATE_ALL);
        return breakIt();
    }

    /** Uses the item on the floor below AT, as a right click does. */
    private void layOnFloor(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The click lands on the top face of the block under AT, so whatever the item places goes
        // into AT itself.
        BlockPos floor = AT.below();
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
    }

    @AfterEach
    void restore() {
        level.removeBlock(AT, false);
        player.getInventory().clearContent();
        start.take();
    }

    @Test
    void brokenBlocksDropWhatTheirTablesGive() {
        assertEquals(List.of(WaywardItems.RAW_ROCK_SALT.get()), breakPlaced(WaywardBlocks.ROCK_SALT_ORE.get()), "ore gives raw salt");
        assertEquals(List.of(WaywardItems.RAW_ROCK_SALT.get()), breakPlaced(WaywardBlocks.DEEPSLATE_ROCK_SALT_ORE.get()));
        assertEquals(List.of(WaywardItems.RAW_ROCK_SALT_BLOCK_ITEM.get()), breakPlaced(WaywardBlocks.RAW_ROCK_SALT_BLOCK.get()));
        assertEquals(List.of(WaywardItems.SALT_ITEM.get()), breakPlaced(WaywardBlocks.SALT_LINE.get()), "a line of salt gives salt");
        // The barrier has no loot table, so breaking it gives an empty list.
        assertEquals(List.of(), breakPlaced(WaywardBlocks.SALT_BARRIER.get()), "no loot table");
    }

    @Test
    void aDrawnSigilGivesItsChalkBackAndACarpetedOneOnlyItsCarpet() {
        layOnFloor(new ItemStack(WaywardItems.DEVILS_TRAP_CHALK.get()));
        assertTrue(level.getBlockState(AT).is(WaywardBlocks.DEVILS_TRAP.get()));
        assertEquals(List.of(WaywardItems.DEVILS_TRAP_CHALK.get()), breakIt());
        layOnFloor(new ItemStack(WaywardItems.DEVILS_TRAP_CARPET.get()));
        // Drawing with the carpet item gives the same trap block with `HIDDEN` set, and breaking
        // that drops only a white carpet, not the chalk.
        assertTrue(level.getBlockState(AT).getValue(MagicCircleBlock.HIDDEN));
        assertEquals(List.of(Items.WHITE_CARPET), breakIt());
    }
}
