/*
 * Holds an item in the main hand and right-clicks one fixed block position through the server's
 * game mode. Each test then compares the chat lines that came back with what it expects. One test
 * places an ender relay and cycles its faces, another drops herbs onto a campfire, and a third
 * tries a storage label on different blocks. `restore` resets sneaking, open menus, the block,
 * stray entities and the inventory, so each test starts from an empty spot.
 */
package io.github.gartetec.waywardcraft.block;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.storage.EnderRelayBlock;
import io.github.gartetec.waywardcraft.storage.EnderRelayBlockEntity;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Right-clicking the mod's world blocks: an ender relay's faces, herbs on a lit campfire. */
class HandsOnBlocksTest {
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();
    private static final BlockPos AT = new BlockPos(2, 64, 2);

    /** A right click on the block's face with what is in the main hand. */
    private List<String> click(Direction face) {
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(AT), face, AT, false));
        return start.take();
    }

    @AfterEach
    void restore() {
        player.setShiftKeyDown(false);
        // Closes a relay or label menu if a click opened one, so it isn't still open for the next
        // test.
        player.closeContainer();
        player.level().setBlock(AT, Blocks.AIR.defaultBlockState(), 3);
        // Removes every non-player entity, such as the mixture the campfire drops, so a later
        // test's entity search doesn't find it.
        for (Entity e : player.serverLevel().getAllEntities()) if (e != player) e.discard();
        player.getInventory().clearContent();
        start.take();
    }

    @Test
    void sneakClicksCycleARelaysFaceAndStrangersAreTurnedAway() {
        ServerLevel level = player.serverLevel();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.ENDER_RELAY.get()));
        // Uses the relay item on the top of the block below AT, which places the relay at AT.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(AT.below()).add(0, 0.5, 0), Direction.UP, AT.below(), false));
        // Sneaking makes each click change the relay's face rather than open it, which moves the
        // north side from none to input, then output, then back to none.
        player.setShiftKeyDown(true);
        assertEquals(List.of("The north side: input"), click(Direction.NORTH));
        assertEquals(List.of("The north side: output"), click(Direction.NORTH));
        assertEquals(EnderRelayBlock.Side.OUTPUT, level.getBlockState(AT).getValue(EnderRelayBlock.side(Direction.NORTH)));
        assertEquals(List.of("The north side: none"), click(Direction.NORTH));
        player.setShiftKeyDown(false);
        ((EnderRelayBlockEntity) level.getBlockEntity(AT)).setOwner(UUID.randomUUID());
        assertEquals(List.of("This relay isn't yours to open."), click(Direction.NORTH));
        assertFalse(player.containerMenu instanceof io.github.gartetec.waywardcraft.storage.RelayMenu);
    }

    @Test
    void threeHerbsOnALitCampfireSmoulderIntoTheMixture() {
        ServerLevel level = player.serverLevel();
        level.setBlock(AT, Blocks.CAMPFIRE.defaultBlockState(), 3);
        Item[] herbs = {WaywardItems.SAFFRON.get(), WaywardItems.SKUNK_CABBAGE.get(), WaywardItems.TRILLIUM.get()};
        // A stack of two leaves a second saffron in hand, so the next click can try the same herb
        // again and be told the campfire already holds it.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(herbs[0], 2));
        assertEquals(List.of("The herb crackles on the fire."), click(Direction.UP));
        assertEquals(List.of("The campfire already holds that herb."), click(Direction.UP));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(herbs[1]));
        click(Direction.UP);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(herbs[2]));
        // The third different herb starts the smoulder; the earlier second herb's message is not
        // checked.
        assertEquals(List.of("The herbs begin to smoulder together."), click(Direction.UP));
        // After 110 ticks the smoulder has finished: the fire is out and the mixture lies as an
        // item within two blocks.
        start.run("tick 110");
        assertFalse(level.getBlockState(AT).getValue(CampfireBlock.LIT), "the fire goes out");
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(AT).inflate(2)).stream()
                .anyMatch(i -> i.getItem().is(WaywardItems.SCENT_BLOCKING_MIXTURE.get())));
    }

    @Test
    void aStorageLabelTakesOnlyToContainers() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.STORAGE_LABEL.get()));
        player.level().setBlock(AT, Blocks.STONE.defaultBlockState(), 3);
        assertEquals(List.of("That isn't a container."), click(Direction.UP));
        player.level().setBlock(AT, Blocks.CHEST.defaultBlockState(), 3);
        // Sneaking skips the chest's own inventory screen, so the click reaches the label; on
        // success the server sends no chat line.
        player.setShiftKeyDown(true); // past the chest's own menu
        assertEquals(List.of(), click(Direction.UP), "a chest takes it: its rule screen opens on the client");
    }
}
