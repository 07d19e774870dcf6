/*
 * Drives the salt ward and the ender relay through real placement clicks and real player movement.
 * A salt line is laid, and the player walks into the barrier above it as a demon and then as a
 * human. The test compares the Z position before and after each move. A relay is then placed by
 * hand and fed from a chest beside it for two ticks, after which the owner's relay network is
 * checked. `restore` sets the player back to human, removes the placed blocks, relay entries and
 * entities, and returns the player to the start.
 */
package io.github.gartetec.waywardcraft.block;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.storage.EnderRelayBlockEntity;
import io.github.gartetec.waywardcraft.storage.RelayNetworks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The salt barrier a salt line raises, as the repelled and a human walk into it; an ender relay placed by hand. */
class WardAndRelayTest {
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();
    private final ServerLevel level = player.serverLevel();
    /**
     * Kept far enough apart that the salt line and the relay with its chest never touch.
     */
    private static final BlockPos LINE = new BlockPos(10, 64, 10), RELAY = new BlockPos(6, 64, 6);

    /** A right click on the block's face with what is in the main hand. */
    private List<String> click(BlockPos pos, Direction face) {
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false));
        return start.take();
    }

    @AfterEach
    void restore() {
        RaceAPI.getRaceFrom(player).setRace(WaywardRaces.HUMAN.get(), false);
        player.setShiftKeyDown(false);
        for (BlockPos at : List.of(LINE, RELAY, RELAY.east())) level.removeBlock(at, false);
        // Relay contents are stored per player in a server-wide network, so they are cleared here
        // and not just by removing the block.
        RelayNetworks.get(start.server).of(player.getUUID()).entries.clear();
        for (Entity e : level.getAllEntities()) if (e != player) e.discard();
        player.getInventory().clearContent();
        player.teleportTo(level, 0.5, 64, 0.5, 0, 0);
        start.take();
    }

    @Test
    void theBarrierStopsADemonAndLetsAHumanThrough() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.SALT_LINE_ITEM.get()));
        // Clicking the top of the block under LINE lays the line at LINE, and its barrier rises
        // from LINE.above().
        click(LINE.below(), Direction.UP);
        assertTrue(level.getBlockState(LINE.above()).is(WaywardBlocks.SALT_BARRIER.get()));
        RaceAPI.getRaceFrom(player).setRace(WaywardRaces.DEMON.get(), false);
        player.teleportTo(level, 10.5, 64, 8.5, 0, 0);           // facing the line, two blocks north of it
        // A reach of 5 from two blocks away would cross the barrier, but the pick misses, so the
        // barrier has no outline to hit.
        assertEquals(HitResult.Type.MISS, player.pick(5, 0, false).getType(), "no outline to catch the eye");
        // Moving 2 along +Z would carry the player from 8.5 to 10.5, onto the line; the demon
        // stays at 8.5.
        player.move(MoverType.SELF, new Vec3(0, 0, 2));
        assertEquals(8.5, player.getZ(), 0.01, "the barrier holds the demon back");
        RaceAPI.getRaceFrom(player).setRace(WaywardRaces.HUMAN.get(), false);
        player.move(MoverType.SELF, new Vec3(0, 0, 2));
        assertEquals(10.5, player.getZ(), 0.01, "a human walks through");
    }

    @Test
    void aRelayPlacedByHandIsTheirsAndDrawsFromAChestOnItsInputSide() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.ENDER_RELAY.get()));
        click(RELAY.below(), Direction.UP);
        EnderRelayBlockEntity relay = (EnderRelayBlockEntity) level.getBlockEntity(RELAY);
        assertEquals(player.getUUID(), relay.owner(), "the placer owns it before anyone touches it");
        level.setBlockAndUpdate(RELAY.east(), Blocks.CHEST.defaultBlockState());
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(RELAY.east());
        chest.setItem(0, new ItemStack(Items.COBBLESTONE, 5));
        player.setShiftKeyDown(true);
        // Sneak-clicking the east face sets it to input, and that is the side the chest was placed
        // on.
        assertEquals(List.of("The east side: input"), click(RELAY, Direction.EAST));
        // Two ticks is enough for one relay run, which pulls all 5 cobblestone into the network.
        start.run("tick 2");                                       // relays run every second tick
        assertTrue(chest.isEmpty(), "drawn out of the chest");
        // With only cobblestone stored, the first sorted entry is the single cobblestone entry,
        // which holds the full count.
        RelayNetworks.Entry e = relay.network().sorted().get(0);
        assertTrue(e.kind.is(Items.COBBLESTONE));
        assertEquals(5, e.count);
    }
}
