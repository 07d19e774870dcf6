// Stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData: only what WaywardCraft uses.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

/** The world's own data: what the overworld reads and writes, and what other levels read through DerivedLevelData. */
public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final String levelName;
    private final boolean hardcore;
    private final GameRules gameRules;
    private Difficulty difficulty;
    private boolean difficultyLocked;
    private BlockPos spawnPos = BlockPos.ZERO;
    private float spawnAngle;
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private int rainTime;
    private int thunderTime;
    private int clearWeatherTime;

    public PrimaryLevelData(String levelName, boolean hardcore, Difficulty difficulty, GameRules gameRules) {
        this.levelName = levelName;
        this.hardcore = hardcore;
        this.difficulty = difficulty;
        this.gameRules = gameRules;
    }

    @Override
    public ServerLevelData overworldData() {
        return this;
    }

    @Override
    public String getLevelName() {
        return levelName;
    }

    @Override
    public boolean isHardcore() {
        return hardcore;
    }

    /**
     * Always false in this stub; Minecraft reports whether the world was made as a debug world.
     */
    @Override
    public boolean isDebugWorld() {
        return false;
    }

    @Override
    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public boolean isDifficultyLocked() {
        return difficultyLocked;
    }

    public void setDifficultyLocked(boolean locked) {
        this.difficultyLocked = locked;
    }

    @Override
    public BlockPos getSpawnPos() {
        return spawnPos;
    }

    @Override
    public float getSpawnAngle() {
        return spawnAngle;
    }

    @Override
    public void setSpawn(BlockPos pos, float angle) {
        this.spawnPos = pos.immutable();
        this.spawnAngle = angle;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public void setGameTime(long time) {
        this.gameTime = time;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    @Override
    public void setDayTime(long time) {
        this.dayTime = time;
    }

    @Override
    public boolean isRaining() {
        return raining;
    }

    @Override
    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    @Override
    public int getRainTime() {
        return rainTime;
    }

    @Override
    public void setRainTime(int time) {
        this.rainTime = time;
    }

    @Override
    public int getThunderTime() {
        return thunderTime;
    }

    @Override
    public void setThunderTime(int time) {
        this.thunderTime = time;
    }

    @Override
    public int getClearWeatherTime() {
        return clearWeatherTime;
    }

    @Override
    public void setClearWeatherTime(int time) {
        this.clearWeatherTime = time;
    }
}
