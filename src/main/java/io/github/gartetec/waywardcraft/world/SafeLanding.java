package io.github.gartetec.waywardcraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Finds an unobstructed landing without replacing terrain. */
public final class SafeLanding {
    private SafeLanding() {}

    /**
     * Returns the highest feet position with two open blocks above solid ground
     * (or water, when allowed), or {@code null} when none is found or the first
     * fluid below is not usable.
     */
    @Nullable
    public static BlockPos surface(
            ServerLevel level,
            int x,
            int z,
            boolean allowWater
    ) {
        // Loads the chunk so heightmap and block reads see real terrain.
        level.getChunk(x >> 4, z >> 4);

        // With a ceiling the heightmap finds the roof, so the scan starts at the top of the
        // logical height, e.g. 0 + 128 - 1 = 127.
        int start = level.dimensionType().hasCeiling()
                ? level.getMinBuildHeight() + level.getLogicalHeight() - 1
                : level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Leaves room for the head block above the feet.
        start = Math.min(start, level.getMaxBuildHeight() - 2);

        BlockPos.MutableBlockPos feet = new BlockPos.MutableBlockPos(x, start, z);
        // Stops one above the minimum so the support block is still inside the world.
        for (int y = start; y > level.getMinBuildHeight(); y--) {
            feet.setY(y);
            if (!open(level, feet) || !open(level, feet.above())) {
                continue;
            }

            BlockPos support = feet.below();
            FluidState fluid = level.getFluidState(support);
            // The first fluid below an open pair decides: usable water lands, anything else
            // returns null without searching lower.
            if (!fluid.isEmpty()) {
                return allowWater && fluid.is(FluidTags.WATER) ? feet.immutable() : null;
            }
            if (!level.getBlockState(support).getCollisionShape(level, support).isEmpty()) {
                return feet.immutable();
            }
        }
        return null;
    }

    /** Returns the surface position allowing water, or the heightmap top when none is found. */
    public static BlockPos top(ServerLevel level, int x, int z) {
        BlockPos feet = surface(level, x, z, true);
        if (feet != null) {
            return feet;
        }
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
    }

    /**
     * Returns the requested feet position, or one up to seven blocks above it,
     * whose full player hull is empty; otherwise the top of the column.
     */
    public static Vec3 clear(ServerLevel level, Vec3 feet) {
        int x = Mth.floor(feet.x);
        int z = Mth.floor(feet.z);
        level.getChunk(x >> 4, z >> 4);

        // Feet below the world skip the lift search and go to the column top.
        if (feet.y >= level.getMinBuildHeight()) {
            for (int lift = 0; lift < 8; lift++) {
                Vec3 candidate = feet.add(0.0, lift, 0.0);
                AABB hull = EntityType.PLAYER.getDimensions()
                        .makeBoundingBox(candidate);
                if (level.noCollision(hull)) {
                    return candidate;
                }
            }
        }
        return Vec3.atBottomCenterOf(top(level, x, z));
    }

    /**
     * Open means no collision shape and no fluid.
     */
    private static boolean open(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && level.getFluidState(pos).isEmpty();
    }
}
