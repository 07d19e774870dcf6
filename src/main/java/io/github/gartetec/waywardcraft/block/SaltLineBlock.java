/*
 * A floor block that, on the server, fills the air above it with SALT_BARRIER blocks for up to 16
 * blocks when placed. When it is removed it clears the run of SaltBarrierBoundaryBlock blocks
 * directly above it. refreshBarriersBelow is the hook for a block being broken higher up: it walks
 * down through barrier to find a line and raises that line's column again as a later server task.
 * The line turns to air when the block beneath loses its sturdy top.
 */
package io.github.gartetec.waywardcraft.block;

import io.github.gartetec.waywardcraft.registry.WaywardBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin line of salt on the floor. It raises an invisible column of salt barrier through the
 * open air above it, which those the salt repels cannot pass.
 */
public class SaltLineBlock extends Block {
    /**
     * A one-pixel layer at the floor; with no collision this serves only as the outline.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);
    /** How high a column of barrier rises above the line, at most. */
    private static final int HEIGHT = 16;

    public SaltLineBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.SNOW)
                .noCollission()
                .noOcclusion()
                .instabreak()
                .sound(SoundType.SAND)
                .pushReaction(PushReaction.DESTROY));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Needs the block below to have a sturdy top face.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change below can take the support away, so updates from other sides skip the
        // check.
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // No old-state guard is needed here: raise passes over boundary blocks already present, so
        // a second run only fills the air gaps.
        if (level instanceof ServerLevel server) raise(server, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!newState.is(this)) {
            // Clears upward until the first block that is not a boundary block; unlike raise, this
            // walk has no HEIGHT limit.
            BlockPos.MutableBlockPos p = pos.above().mutable();
            while (level.getBlockState(p).getBlock() instanceof SaltBarrierBoundaryBlock) {
                level.removeBlock(p, false);
                p.move(Direction.UP);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Fills the open air above the line with barrier, up to the first block in the way. */
    private static void raise(ServerLevel level, BlockPos line) {
        BlockState barrier = WaywardBlocks.SALT_BARRIER.get().defaultBlockState();
        BlockPos.MutableBlockPos p = line.above().mutable();
        // Stops after HEIGHT positions or at the build limit: for a line at y 63, the column spans
        // y 64 to 79 at most.
        for (int i = 0; i < HEIGHT && p.getY() < level.getMaxBuildHeight(); i++, p.move(Direction.UP)) {
            BlockState at = level.getBlockState(p);
            // An existing boundary block is passed over but still counts toward the height.
            if (at.getBlock() instanceof SaltBarrierBoundaryBlock) continue;
            // The first solid or non-air block ends the column, so barrier never rises past a
            // roof.
            if (!at.isAir()) return;
            level.setBlock(p, barrier, Block.UPDATE_ALL);
        }
    }

    /**
     * A block is being broken: if it capped a barrier column, the column rises again through the
     * gap once the block is gone.
     */
    public static void refreshBarriersBelow(ServerLevel level, BlockPos brokenPos) {
        // Checks HEIGHT + 1 positions: a full column over a line at y 63 fills y 64 to 79, so a
        // block capping it at y 80 walks from y 79 down to y 63.
        BlockPos.MutableBlockPos p = brokenPos.below().mutable();
        for (int i = 0; i <= HEIGHT; i++, p.move(Direction.DOWN)) {
            Block block = level.getBlockState(p).getBlock();
            if (block instanceof SaltLineBlock) {
                BlockPos line = p.immutable();
                // Deferred to a server task so that raise runs after the broken block is gone and
                // the column can rise into the gap; the line is checked again in case it was
                // removed in the meantime.
                level.getServer().execute(() -> {
                    if (level.getBlockState(line).getBlock() instanceof SaltLineBlock) raise(level, line);
                });
                return;
            }
            // Anything other than barrier between the broken block and a line means the broken
            // block capped no column.
            if (!(block instanceof SaltBarrierBoundaryBlock)) return;
        }
    }
}
