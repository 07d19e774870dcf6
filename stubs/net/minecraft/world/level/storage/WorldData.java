// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: only what WaywardCraft uses.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

public interface WorldData {
    ServerLevelData overworldData();

    String getLevelName();

    boolean isHardcore();

    boolean isDebugWorld();

    GameRules getGameRules();

    Difficulty getDifficulty();
}
