/*
 * Raises a construct, gives it orders, lets the server run a number of ticks, and then checks what
 * the construct carries, what its base chest has left and what its brain still reports as needed.
 * For the order-driven tests, base() sets the scene: a chest at BASE with stock in slot 0, WORK
 * orders sent through ConstructTripsTest.order, and the player moved away. The recorder test
 * instead teaches a craft step made in the player's own crafting grid. After every test restore()
 * puts back the world, the player and the karma, so the tests can share one start in any order.
 */
package io.github.gartetec.waywardcraft.construct;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A construct crafting, by the recipes the start loads, what its supplies, its quarry and its program call for. */
class ConstructCraftingTest {
    static final Start S = Start.boot("--op");
    /**
     * PIT is one block below BASE's height and eight blocks west of it. It is the block the
     * gatherer and the miner dig, so restore() sets it back to stone with air above.
     */
    static final BlockPos BASE = new BlockPos(4, 64, 5), PIT = new BlockPos(-4, 63, 5);
    final ServerPlayer p = S.player();

    /**
     * Builds one entry of the orders' "supplies" list: an item id and how many to keep on hand.
     * For example, supply("minecraft:ladder", 3) is what needs() then reports as "3 Ladder (kept
     * on hand)".
     */
    static CompoundTag supply(String item, int count) {
        CompoundTag t = new CompoundTag();
        t.putString("item", item);
        t.putInt("count", count);
        return t;
    }

    /** Orders to work as JOB in AREA (a gatherer's list: salt), from a base whose chest holds STOCK, keeping SUPPLIES; the player stands off. */
    ChestBlockEntity base(ConstructEntity c, String job, ConstructOrders.Area area, ItemStack stock, CompoundTag... supplies) {
        // The chest must be placed before its block entity is read, or getBlockEntity finds no
        // chest to cast. Flag 3 sends the block update and syncs clients.
        p.serverLevel().setBlock(BASE, Blocks.CHEST.defaultBlockState(), 3);
        ChestBlockEntity chest = (ChestBlockEntity) p.level().getBlockEntity(BASE);
        chest.setItem(0, stock);
        // The "areas", "supplies" and "filter" entries are replaced whole. So work and base are
        // the only areas the construct keeps, and the filter is salt whatever job is given.
        ConstructTripsTest.order(c, o -> {
            o.putString("mode", "WORK");
            o.putString("job", job);
            CompoundTag areas = new CompoundTag();
            areas.put("work", area.save());
            areas.put("base", new ConstructOrders.Area(BASE, BASE).save());
            o.put("areas", areas);
            ListTag list = new ListTag();
            for (CompoundTag s : supplies) list.add(s);
            o.put("supplies", list);
            ListTag filter = new ListTag();
            filter.add(StringTag.valueOf("waywardcraft:salt_block"));
            o.put("filter", filter);
        });
        p.teleportTo(0.5, 64, -12.5);
        return chest;
    }

    @AfterEach
    void restore() {
        Recording.stop(p);
        // The flat box at the origin, grown by 32, spans -32 to 32 on every axis and covers BASE
        // and PIT. Every entity in it except players is removed, including the construct and any
        // dropped items.
        for (Entity e : p.serverLevel().getEntitiesOfClass(Entity.class, new AABB(0, 64, 0, 0, 64, 0).inflate(32), e -> !(e instanceof Player)))
            e.discard();
        p.serverLevel().setBlock(BASE, Blocks.AIR.defaultBlockState(), 3);
        p.serverLevel().setBlock(PIT, Blocks.STONE.defaultBlockState(), 3);
        p.serverLevel().setBlock(PIT.above(), Blocks.AIR.defaultBlockState(), 3);
        p.getInventory().clearContent();
        p.getInventory().selected = 0;
        p.giveExperienceLevels(-p.experienceLevel);
        p.teleportTo(0.5, 64, 0.5);
        S.run("/waywardcraft karma set Player 0");
        // Taking what the player was told clears it, so the next test's first take holds only its
        // own messages.
        S.take();
    }

    @Test
    void keptLaddersAreCraftedFromTheBaseLogsAndWhatHasNoRecipeStaysShort() {
        ConstructEntity c = ConstructControlTest.raise();
        ChestBlockEntity chest = base(c, "GATHERER", new ConstructOrders.Area(PIT, PIT), new ItemStack(Items.OAK_LOG, 4),
                supply("minecraft:ladder", 3), supply("minecraft:diamond", 1));
        assertEquals(List.of("3 Ladder (kept on hand)", "1 Diamond (kept on hand)"), c.brain().needs());
        S.run("tick 200");
        // One log gives 4 planks, 4 planks give 8 sticks, and 7 sticks make 3 ladders. So the
        // three ladders use exactly one of the four logs under the vanilla recipes.
        assertEquals(3, Worker.count(c, Items.LADDER), "crafted through planks and sticks, and carried");
        assertEquals(3, ConstructTripsTest.count(chest, Items.OAK_LOG), "out of one log");
        assertEquals(0, Worker.count(c, Items.DIAMOND));
        // With the ladders on hand only the diamond is still lacking. Since nothing crafts it, a
        // second line asks for what it takes to make one.
        assertEquals(List.of("1 Diamond (kept on hand)", "What it takes to make Diamond"), c.brain().needs());
    }

    @Test
    void aMinerCraftsTheLaddersForItsQuarry() {
        ConstructEntity c = ConstructControlTest.raise();
        Worker.give(c, new ItemStack(Items.STONE_PICKAXE));
        ChestBlockEntity chest = base(c, "MINER", new ConstructOrders.Area(PIT, PIT), new ItemStack(Items.OAK_LOG, 6));
        S.run("tick 300");
        // The quarry runs to the world's floor: it wants a ladder a layer and makes all its logs give.
        assertEquals(18, Worker.count(c, Items.LADDER));
        assertEquals(0, ConstructTripsTest.count(chest, Items.OAK_LOG));
        assertEquals(List.of(), c.brain().needs(), "it holds the 16 it sets out with");
    }

    @Test
    void aRecordedCraftStepMakesSticksFromPlanks() {
        ConstructEntity c = ConstructControlTest.raise();
        p.getInventory().setItem(0, new ItemStack(WaywardItems.CONSTRUCT_RECORDER.get()));
        // The first use readies the recorder and the second starts recording. useRecorder leaves
        // slot 1 selected afterwards.
        ConstructProgramTest.useRecorder();
        ConstructProgramTest.useRecorder();
        // Two planks in the inventory's grid, one over the other; the sticks shift-clicked out of the result.
        p.inventoryMenu.getSlot(1).setByPlayer(new ItemStack(Items.OAK_PLANKS));
        p.inventoryMenu.getSlot(3).setByPlayer(new ItemStack(Items.OAK_PLANKS));
        p.inventoryMenu.quickMoveStack(p, 0);
        assertEquals(List.of("Recorded: 1 steps: 1 craft. Use it on your construct to teach it."), ConstructProgramTest.useRecorder());
        // The recorder sits in slot 0 and must be in hand when the player uses the construct,
        // which is how the program is taught.
        p.getInventory().selected = 0;
        p.interactOn(c, InteractionHand.MAIN_HAND);
        S.take();
        // Two planks are exactly one craft of the recorded shape, giving four sticks and leaving
        // no planks.
        Worker.give(c, new ItemStack(Items.OAK_PLANKS, 2));
        p.teleportTo(0.5, 64, -12.5);
        S.run("tick 100");
        assertEquals(4, Worker.count(c, Items.STICK));
        assertEquals(0, Worker.count(c, Items.OAK_PLANKS));
    }
}
