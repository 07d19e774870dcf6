/*
 * Lays, breaks and uses the mod's ward blocks through the server's game mode. The tests cover a
 * salt line and its barrier column, the purgatory gate with and without a hold timer, and the
 * stain left where an angel dies. `restore` brings the player back to the overworld and clears the
 * inventory, effects and the purgatory hold key, so a failed test doesn't strand the player.
 */
package io.github.gartetec.waywardcraft.block;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.purgatory.PurgatorySystem;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Salt lines and the purgatory gate, as a player lays, breaks and uses them. */
class WardBlocksTest {
    private final Start start = Start.boot("--op");
    /**
     * Not final: the purgatory test reassigns it after moving the player to another dimension.
     */
    private ServerPlayer player = start.player();

    private void useOn(ServerLevel level, BlockPos pos) {
        // Clicks the top face of `pos`, so any placed block goes one block above it.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false));
    }

    @AfterEach
    void restore() {
        ServerLevel overworld = start.server.overworld();
        // The gate test leaves the player in the overworld only if it passes, so the player is
        // brought back here if needed.
        if (player.level() != overworld) player.teleportTo(overworld, 0.5, 64, 0.5, 0, 0);
        player.getInventory().clearContent();
        player.removeAllEffects();
        player.getPersistentData().remove("waywardcraft:purgatory_held_until");
    }

    @Test
    void saltLineRaisesABarrierThatGoesWithIt() {
        ServerLevel level = player.serverLevel();
        ItemStack salt = new ItemStack(WaywardItems.SALT_LINE_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, salt);
        BlockPos floor = new BlockPos(3, 63, 3), line = floor.above();
        useOn(level, floor);
        assertTrue(level.getBlockState(line).is(WaywardBlocks.SALT_LINE.get()));
        assertTrue(level.getBlockState(line.above()).is(WaywardBlocks.SALT_BARRIER.get()));
        // The barrier reaches sixteen blocks up from the line, so both the bottom and the top
        // cells are checked.
        assertTrue(level.getBlockState(line.above(16)).is(WaywardBlocks.SALT_BARRIER.get()));
        // The salt item takes one damage for each line laid; the message reads this as one of
        // sixteen uses.
        assertEquals(1, salt.getDamageValue(), "one of sixteen lines spent");
        // Breaking the line also clears the barrier above it.
        player.gameMode.destroyBlock(line);
        assertTrue(level.getBlockState(line).isAir());
        assertTrue(level.getBlockState(line.above()).isAir(), "the barrier goes with the line");
    }

    @Test
    void purgatoryGateHoldsThenLetsGo() {
        ServerLevel purgatory = start.server.getLevel(PurgatorySystem.PURGATORY);
        BlockPos gate = new BlockPos(2, 64, 2);
        purgatory.setBlockAndUpdate(gate, WaywardBlocks.PURGATORY_GATE.get().defaultBlockState());
        player.teleportTo(purgatory, 0.5, 64, 0.5, 0, 0);
        // Reassigned after the cross-dimension teleport so later calls use the player `start` now
        // reports.
        player = start.player();
        // The hold ends 2400 ticks from now; at 20 ticks a second that is two minutes, which the
        // refusal shows as "2:00 left".
        player.getPersistentData().putLong("waywardcraft:purgatory_held_until", start.server.overworld().getGameTime() + 2400);
        useOn(purgatory, gate);
        assertEquals(PurgatorySystem.PURGATORY, start.player().level().dimension(), "held: the gate stays shut");
        // With the key removed the player isn't held, so the next use of the gate sends them to
        // the overworld.
        player.getPersistentData().remove("waywardcraft:purgatory_held_until");
        useOn(purgatory, gate);
        assertEquals(Level.OVERWORLD, start.player().level().dimension());
        assertEquals(List.of("Purgatory is not done with you. 2:00 left.", "The gate opens, and the trees let you go."), start.take());
    }

    @Test
    void anAngelsDeathLeavesAWingStainFacingItsWay() {
        ServerLevel level = player.serverLevel();
        // An angel NPC: plain humans may rise as vengeful ghosts and leave their body on the spot.
        Mob angel = io.github.gartetec.waywardcraft.registry.WaywardEntities.HUMAN_ANGEL.get().create(level);
        // A yaw of 90 faces west, which the stain's FACING is checked against.
        angel.moveTo(-4.5, 64, -4.5, 90, 0);
        angel.setNoAi(true);
        level.addFreshEntity(angel);
        RaceAPI.getRaceFrom(angel).setRace(WaywardRaces.ANGEL.get(), false);
        // A generic kill with the largest float damage makes sure the angel dies in one hit.
        angel.hurt(level.damageSources().genericKill(), Float.MAX_VALUE);
        // The angel stood at -4.5, 64, -4.5, which lies inside this block, so the stain appears
        // where it fell.
        BlockPos at = new BlockPos(-5, 64, -5);
        assertTrue(level.getBlockState(at).is(WaywardBlocks.WING_STAIN.get()));
        assertEquals(Direction.WEST, level.getBlockState(at).getValue(HorizontalDirectionalBlock.FACING));
        level.removeBlock(at, false);
    }
}
