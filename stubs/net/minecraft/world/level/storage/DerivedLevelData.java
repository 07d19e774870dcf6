// Stand-in for Minecraft's net.minecraft.world.level.storage.DerivedLevelData: only what WaywardCraft uses.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

/** A non-overworld level's data: reads the overworld's; its own writes are dropped, as in the game. */
public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }

    @Override
    public BlockPos getSpawnPos() {
        return wrapped.getSpawnPos();
    }

    @Override
    public float getSpawnAngle() {
        return wrapped.getSpawnAngle();
    }

    @Override
    public long getGameTime() {
        return wrapped.getGameTime();
    }

    @Override
    public long getDayTime() {
        return wrapped.getDayTime();
    }

    @Override
    public String getLevelName() {
        return worldData.getLevelName();
    }

    @Override
    public int getClearWeatherTime() {
        return wrapped.getClearWeatherTime();
    }

    @Override
    public void setClearWeatherTime(int time) {
    }

    @Override
    public boolean isThundering() {
        return wrapped.isThundering();
    }

    @Override
    public int getThunderTime() {
        return wrapped.getThunderTime();
    }

    @Override
    public boolean isRaining() {
        return wrapped.isRaining();
    }

    @Override
    public int getRainTime() {
        return wrapped.getRainTime();
    }

    @Override
    public void setGameTime(long time) {
    }

    @Override
    public void setDayTime(long time) {
    }

    @Override
    public void setSpawn(BlockPos pos, float angle) {
    }

    @Override
    public void setThundering(boolean thundering) {
    }

    @Override
    public void setThunderTime(int time) {
    }

    @Override
    public void setRaining(boolean raining) {
    }

    @Override
    public void setRainTime(int time) {
    }

    @Override
    public boolean isHardcore() {
        return worldData.isHardcore();
    }

    @Override
    public GameRules getGameRules() {
        return worldData.getGameRules();
    }

    @Override
    public Difficulty getDifficulty() {
        return worldData.getDifficulty();
    }

    @Override
    public boolean isDifficultyLocked() {
        // Asks the wrapped data in this stub, where Minecraft asks worldData.
        return wrapped.isDifficultyLocked();
    }
}
