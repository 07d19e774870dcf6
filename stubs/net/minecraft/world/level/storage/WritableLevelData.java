// Stand-in for Minecraft's net.minecraft.world.level.storage.WritableLevelData: only what WaywardCraft uses.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface WritableLevelData extends LevelData {
    void setSpawn(BlockPos pos, float angle);
}
