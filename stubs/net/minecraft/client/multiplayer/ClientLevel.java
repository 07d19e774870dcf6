// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only what WaywardCraft uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;

/**
 * The client's own level: its blocks, block entities and entities are its own (the start puts
 * the local player in with addEntity); its game time moves on one per client tick.
 */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, Holder<DimensionType> dimensionType) {
        super(new ClientLevelData(Difficulty.NORMAL, false), dimension, registryAccess, dimensionType, true);
    }

    /** Adds an entity the server sent (or the local player). */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e != null) {
            e.setRemoved(reason);
            removeEntity(e);
        }
    }

    /** One client tick: time moves on. */
    public void tick() {
        // The game's own client moves day time on only while its daylight cycle runs. This stub
        // adds one to day time on every tick, just as it does to game time.
        ClientLevelData data = (ClientLevelData) levelData;
        data.setGameTime(data.getGameTime() + 1L);
        data.setDayTime(data.getDayTime() + 1L);
    }

    /** Ticks the client's entities (the start calls it if it wants client-side entity ticks). */
    @Override
    public void tickEntities() {
        super.tickEntities();
    }

    public void setGameTime(long time) {
        ((ClientLevelData) levelData).setGameTime(time);
    }

    public void setDayTime(long time) {
        ((ClientLevelData) levelData).setDayTime(time);
    }

    /** As the host's: the particle goes to the client's particle engine. */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // The game's client level hands particles to its level renderer, which can drop them by
        // distance or by the particle setting. Here every particle goes straight to the engine.
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getEntities().getAll();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getEntities().getAll()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    public static class ClientLevelData implements WritableLevelData {
        private final boolean hardcore;
        private final GameRules gameRules = new GameRules();
        private Difficulty difficulty;
        private boolean difficultyLocked;
        private BlockPos spawnPos = BlockPos.ZERO;
        private float spawnAngle;
        private long gameTime;
        private long dayTime;
        private boolean raining;

        public ClientLevelData(Difficulty difficulty, boolean hardcore) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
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

        public void setGameTime(long time) {
            this.gameTime = time;
        }

        @Override
        public long getDayTime() {
            return dayTime;
        }

        public void setDayTime(long time) {
            this.dayTime = time;
        }

        @Override
        public boolean isThundering() {
            return false;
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
        public boolean isHardcore() {
            return hardcore;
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
    }
}
