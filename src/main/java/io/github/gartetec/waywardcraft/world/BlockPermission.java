/*
 * Lets server-side break and place actions done by a player pass through NeoForge's block events,
 * so listeners can veto them. Client levels and causes that are not players skip the events. The
 * may methods only ask, while destroy and place also change the world.
 */
package io.github.gartetec.waywardcraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/** Policy-aware breaking and placing. */
public final class BlockPermission {
    private BlockPermission() {}

    /**
     * Returns true with no event for a non-server level or a non-player cause, null included;
     * otherwise posts a BreakEvent with the current state.
     */
    public static boolean mayBreak(Level level, BlockPos pos, @Nullable Entity cause) {
        if (!(level instanceof ServerLevel) || !(cause instanceof Player player)) {
            return true;
        }

        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(
                level,
                pos,
                level.getBlockState(pos),
                player
        );
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled();
    }

    public static boolean destroy(Level level, BlockPos pos, @Nullable Entity cause) {
        // The short-circuit runs destroyBlock only when allowed, and false means no drops.
        return mayBreak(level, pos, cause) && level.destroyBlock(pos, false, cause);
    }

    public static boolean mayPlace(Level level, BlockPos pos, @Nullable Entity cause) {
        if (!(level instanceof ServerLevel) || !(cause instanceof Player player)) {
            return true;
        }

        BlockSnapshot replaced = BlockSnapshot.create(level.dimension(), level, pos);
        // The snapshot holds the block now at pos. onBlockPlace returns true when canceled, hence
        // the negation.
        return !EventHooks.onBlockPlace(player, replaced, Direction.UP);
    }

    public static boolean place(
            Level level,
            BlockPos pos,
            BlockState state,
            @Nullable Entity cause
    ) {
        if (!(level instanceof ServerLevel) || !(cause instanceof Player player)) {
            return level.setBlock(pos, state, Block.UPDATE_ALL);
        }

        // This must be taken before setBlock so that the old block can be restored.
        BlockSnapshot replaced = BlockSnapshot.create(level.dimension(), level, pos);
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) {
            return false;
        }
        if (EventHooks.onBlockPlace(player, replaced, Direction.UP)) {
            // Listeners see the new block already placed. On a veto it is rolled back, with
            // UPDATE_CLIENTS added so clients see the revert.
            replaced.restore(replaced.getFlags() | Block.UPDATE_CLIENTS);
            return false;
        }
        return true;
    }
}
