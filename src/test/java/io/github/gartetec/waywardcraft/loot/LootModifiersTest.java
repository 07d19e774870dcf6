/*
 * Checks that the mod's global loot modifiers add its finds to chest loot and to nothing else, by
 * having the player open a real chest. open places a chest at AT, gives it a loot table and seed,
 * right-clicks it through the player's game mode so the table rolls, and copies out the non-empty
 * slots. It then calls restore, so the next open starts from bare air. The test feeds forty seeds
 * from a fixed source into a dungeon chest table and into a zombie entity table, then counts what
 * turns up.
 */
package io.github.gartetec.waywardcraft.loot;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's global loot modifiers, as they fill a generated chest when the player opens it. */
class LootModifiersTest {
    /**
     * One spot is shared by every open call, so restore must remove the block before the next
     * chest is placed there.
     */
    private static final BlockPos AT = new BlockPos(2, 64, 2);
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();

    @AfterEach
    void restore() {
        player.closeContainer();
        player.serverLevel().removeBlock(AT, false);
    }

    /** What the player finds on opening a chest that world generation gave this table and seed. */
    private List<ItemStack> open(String table, long seed) {
        ServerLevel level = player.serverLevel();
        level.setBlockAndUpdate(AT, Blocks.CHEST.defaultBlockState());
        ((ChestBlockEntity) level.getBlockEntity(AT)).setLootTable(
                ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(table)), seed);
        // The right-click on the chest's top face makes the block entity roll its loot table with
        // the stored seed, so the items only exist after this call.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(AT), Direction.UP, AT, false));
        // assertInstanceOf fails the test if the click did not open a chest menu, and otherwise
        // returns the menu already cast.
        Container chest = assertInstanceOf(ChestMenu.class, player.containerMenu).getContainer();
        List<ItemStack> found = new ArrayList<>();
        // Only non-empty slots are kept, so an empty list means the roll put nothing in the chest.
        for (int i = 0; i < chest.getContainerSize(); i++) if (!chest.getItem(i).isEmpty()) found.add(chest.getItem(i));
        // Clearing here, as well as after the test, lets the second open in the same loop
        // iteration place a new chest instead of reopening this one.
        restore();
        return found;
    }

    @Test
    void chestLootGainsTheModsFindsOnlyUnderTheChestPrefix() {
        int writings = 0, books = 0, discs = 0, empty = 0;
        // A fixed seed of 3 gives the same forty loot seeds on every run, so the counts below can
        // be repeated.
        RandomSource worldgen = RandomSource.create(3L); // loot seeds as world generation draws them, from a fixed source
        for (int i = 0; i < 40; i++) {
            long seed = worldgen.nextLong();
            List<ItemStack> loot = open("minecraft:chests/simple_dungeon", seed);
            if (loot.isEmpty()) empty++;
            for (ItemStack stack : loot) {
                if (stack.is(WaywardItems.ANCIENT_WRITINGS.get())) writings++;
                else if (stack.is(Items.ENCHANTED_BOOK)) books++;
                else if (stack.is(WaywardItems.MUSIC_DISC_WAYWARDSONS.get())) discs++;
            }
            // The same seed under an entity table must give an empty chest, which shows the
            // modifiers only act on chest tables.
            assertEquals(List.of(), open("minecraft:entities/zombie", seed), "outside the prefix: no loot");
        }
        // Each of the three finds must appear at least once across the forty chests, and the
        // message prints all three counts when one is zero.
        assertTrue(writings > 0 && books > 0 && discs > 0, "dungeon chests hold writings, books and the disc: "
                + writings + ", " + books + ", " + discs);
        assertTrue(empty > 0, "the modifiers roll their chance: not every chest gains loot");
    }
}
