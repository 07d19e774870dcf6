// Stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData: only what WaywardCraft uses.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends WritableLevelData {
    String getLevelName();

    void setThundering(boolean thundering);

    int getRainTime();

    void setRainTime(int time);

    int getThunderTime();

    void setThunderTime(int time);

    int getClearWeatherTime();

    void setClearWeatherTime(int time);

    void setGameTime(long time);

    void setDayTime(long time);
}
