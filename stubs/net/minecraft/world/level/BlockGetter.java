// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: only what WaywardCraft uses.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    /** Walks the blocks the segment passes through, in order, and returns the first shape it hits. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        if (from.equals(to)) {
            Vec3 d = to.subtract(from);
            return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
        }
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tmx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? (x + 1 - from.x) : (from.x - x)) * tdx;
        double tmy = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? (y + 1 - from.y) : (from.y - y)) * tdy;
        double tmz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? (z + 1 - from.z) : (from.z - z)) * tdz;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Gives up after 10000 cells and reports a miss; Minecraft's traversal has no such cap.
        for (int steps = 0; steps < 10000; steps++) {
            cursor.set(x, y, z);
            BlockHitResult hit = clipIn(context, cursor.immutable());
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tmx < tmy && tmx < tmz) {
                if (tmx > 1.0) break;
                x += sx;
                tmx += tdx;
            } else if (tmy < tmz) {
                if (tmy > 1.0) break;
                y += sy;
                tmy += tdy;
            } else {
                if (tmz > 1.0) break;
                z += sz;
                tmz += tdz;
            }
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private BlockHitResult clipIn(ClipContext context, BlockPos pos) {
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        VoxelShape blockShape = context.getBlockShape(state, this, pos);
        // Clips only the context's shape; Minecraft also checks the block's interaction shape,
        // which can change the reported face.
        BlockHitResult blockHit = blockShape.isEmpty() ? null : blockShape.clip(context.getFrom(), context.getTo(), pos);
        VoxelShape fluidShape = context.getFluidShape(fluid, this, pos);
        BlockHitResult fluidHit = fluidShape.isEmpty() ? null : fluidShape.clip(context.getFrom(), context.getTo(), pos);
        if (blockHit == null) return fluidHit;
        if (fluidHit == null) return blockHit;
        double a = context.getFrom().distanceToSqr(blockHit.getLocation());
        double b = context.getFrom().distanceToSqr(fluidHit.getLocation());
        return a <= b ? blockHit : fluidHit;
    }
}
