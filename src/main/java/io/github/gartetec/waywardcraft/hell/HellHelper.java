package io.github.gartetec.waywardcraft.hell;

import io.github.gartetec.waywardcraft.possession.HeavenHelper;
import io.github.gartetec.waywardcraft.world.SafeLanding;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Hell-dimension helper, the twin of {@link HeavenHelper}: the dimension key, membership checks
 * and where to land in a realm.
 */
public final class HellHelper {
    private HellHelper() {}

    public static final ResourceKey<Level> HELL =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("waywardcraft", "hell"));

    /** How far above and below the wanted height a floor is looked for. */
    private static final int SEARCH = 24;

    @Nullable
    public static ServerLevel hell(MinecraftServer server) {
        return server.getLevel(HELL);
    }

    public static boolean isHell(Level level) {
        return level != null && level.dimension() == HELL;
    }

    /** Heaven and Hell, the planes where spirits walk free. */
    public static boolean isSpiritualRealm(Level level) {
        return isHell(level) || HeavenHelper.isHeaven(level);
    }

    /** Where someone sent to this realm appears: near the level's spawn, on a safe floor. */
    public static Vec3 realmSpawn(ServerLevel level) {
        BlockPos spawn = level.getSharedSpawnPos();
        if (isHell(level)) return Vec3.atBottomCenterOf(arrivalSpot(level, spawn));
        return SafeLanding.clear(level, Vec3.atBottomCenterOf(spawn));
    }

    /**
     * The nearest dry, solid floor with standing room in Hell's caves, searched outward from
     * {@code near}'s height in its column; the column's surface when there is none.
     */
    public static BlockPos arrivalSpot(ServerLevel hell, BlockPos near) {
        hell.getChunk(near.getX() >> 4, near.getZ() >> 4);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy <= SEARCH; dy++) {
            for (int sign : new int[] { -1, 1 }) {
                int y = near.getY() + dy * sign;
                if (y <= hell.getMinBuildHeight() || y >= hell.getMaxBuildHeight() - 2) continue;
                p.set(near.getX(), y, near.getZ());
                BlockPos below = p.below();
                if (hell.getBlockState(below).getCollisionShape(hell, below).isEmpty()) continue;
                if (!hell.getFluidState(below).isEmpty() || !hell.getFluidState(p).isEmpty()) continue;
                if (hell.noCollision(EntityType.PLAYER.getDimensions()
                        .makeBoundingBox(near.getX() + 0.5, y, near.getZ() + 0.5))) {
                    return p.immutable();
                }
            }
        }
        return SafeLanding.top(hell, near.getX(), near.getZ());
    }
}
