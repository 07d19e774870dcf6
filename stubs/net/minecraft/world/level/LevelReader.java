// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: only what WaywardCraft uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    int getHeight(Heightmap.Types type, int x, int z);

    ChunkAccess getChunk(int x, int z);

    boolean hasChunk(int x, int z);

    int getBrightness(LightLayer layer, BlockPos pos);

    int getMaxLocalRawBrightness(BlockPos pos);

    boolean canSeeSky(BlockPos pos);

    boolean containsAnyLiquid(AABB box);

    boolean noCollision(Entity entity, AABB box);

    boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context);

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    default int getSeaLevel() {
        return 63;
    }

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /**
     * Always true in this stub and ignores the entity; in Minecraft it checks the entity's
     * bounding box against other entities' collision.
     */
    default boolean isUnobstructed(Entity entity) {
        return true;
    }
}
