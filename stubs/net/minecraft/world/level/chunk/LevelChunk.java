// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only what WaywardCraft uses.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A view of one column of its level: block reads and writes go to the level's own maps. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return (pos.getX() >> 4) == chunkPos.x && (pos.getZ() >> 4) == chunkPos.z ? level.getBlockEntity(pos) : null;
    }

    /** The block entities whose position lies in this column. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntityList()) {
            BlockPos p = be.getBlockPos();
            if ((p.getX() >> 4) == chunkPos.x && (p.getZ() >> 4) == chunkPos.z && !be.isRemoved()) out.put(p, be);
        }
        return out;
    }
}
