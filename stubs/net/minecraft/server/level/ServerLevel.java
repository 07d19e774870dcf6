// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what WaywardCraft uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raids;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Raids raids = new Raids();
    private final RandomSequences randomSequences;
    private final long seed;

    public ServerLevel(MinecraftServer server, Executor dispatcher, LevelStorageSource.LevelStorageAccess storage,
                       ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem,
                       ChunkProgressListener progressListener, boolean isDebug, long biomeZoomSeed,
                       List<CustomSpawner> customSpawners, boolean tickTime, RandomSequences randomSequences) {
        // Unlike Minecraft, the executor, storage, stem's generator, progress listener, debug
        // flag, custom spawners and tickTime are ignored, and the biome zoom seed becomes the seed
        // that getSeed returns.
        this(server, levelData, dimension, stem.type(), biomeZoomSeed, randomSequences);
    }

    /** The host's plain way to make a level: its data, key and dimension type. */
    public ServerLevel(MinecraftServer server, ServerLevelData levelData, ResourceKey<Level> dimension,
                       Holder<DimensionType> dimensionType, long seed, RandomSequences randomSequences) {
        super(levelData, dimension, server.registryAccess(), dimensionType, false);
        this.server = server;
        this.serverLevelData = levelData;
        this.seed = seed;
        this.randomSequences = randomSequences != null ? randomSequences : new RandomSequences();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    public long getSeed() {
        return seed;
    }

    public RandomSequences getRandomSequences() {
        return randomSequences;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public Raids getRaids() {
        return raids;
    }

    public Raid getRaidAt(BlockPos pos) {
        return raids.getNearbyRaid(pos, 9216);
    }

    /** The nearest start of a structure in the tag among the chunks within radius (in chunks), at its chunk's middle; null when none. */
    public BlockPos findNearestMapStructure(TagKey<Structure> structureTag, BlockPos pos, int radius, boolean skipKnown) {
        Registry<Structure> structures = registryAccess().registryOrThrow(Registries.STRUCTURE);
        ChunkPos center = new ChunkPos(pos);
        BlockPos nearest = null;
        synchronized (chunks) {
            // Unlike Minecraft, which searches the generator's structure placements (including
            // chunks not yet generated), this finds only starts already recorded on chunks the
            // level holds, and skipKnown is ignored.
            for (LevelChunk chunk : chunks.values()) {
                if (chunk.getPos().getChessboardDistance(center) > radius) continue;
                for (Structure structure : chunk.getAllStarts().keySet()) {
                    if (!structures.wrapAsHolder(structure).is(structureTag)) continue;
                    BlockPos at = chunk.getPos().getMiddleBlockPosition(0);
                    if (nearest == null || at.distSqr(pos) < nearest.distSqr(pos)) nearest = at;
                }
            }
        }
        return nearest;
    }

    // --- ticking ---

    /** One level tick: time, weather timers, region tickets, entities, block entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Unlike Minecraft, there are no block or fluid ticks, random ticks, mob spawning, raid
        // ticking or sleep checks here, and hasTimeLeft is ignored.
        tickTime();
        advanceWeatherCycle();
        chunkSource.tick();
        tickEntities();
        tickBlockEntities();
    }

    private void advanceWeatherCycle() {
        int clear = serverLevelData.getClearWeatherTime();
        if (clear > 0) {
            serverLevelData.setClearWeatherTime(clear - 1);
        } else {
            int rain = serverLevelData.getRainTime();
            // Unlike Minecraft, an elapsed timer never draws a new random duration and never
            // starts rain or thunder; it can only end them. The weather-cycle game rule is not
            // consulted.
            if (rain > 0) {
                serverLevelData.setRainTime(rain - 1);
                if (rain == 1) serverLevelData.setRaining(false);
            }
            int thunder = serverLevelData.getThunderTime();
            if (thunder > 0) {
                serverLevelData.setThunderTime(thunder - 1);
                if (thunder == 1) serverLevelData.setThundering(false);
            }
        }
        setRainLevel(getRainLevel(1.0F) + (serverLevelData.isRaining() ? 0.01F : -0.01F));
        setThunderLevel(thunderLevel + (serverLevelData.isThundering() ? 0.01F : -0.01F));
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverLevelData.setClearWeatherTime(clearTime);
        serverLevelData.setRainTime(weatherTime);
        serverLevelData.setThunderTime(weatherTime);
        serverLevelData.setRaining(raining);
        serverLevelData.setThundering(thundering);
    }

    // --- entities and players ---

    public Iterable<Entity> getAllEntities() {
        return getEntities().getAll();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getEntities().getAll()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (predicate.test(p)) out.add(p);
        return out;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** Adds the entity, then ChunkMap's tracking: each player in range starts seeing it, and a new player what is in range. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        for (ServerPlayer p : players()) {
            if (p != entity && tracks(p, entity.chunkPosition())) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, entity));
        }
        if (entity instanceof ServerPlayer p) {
            List<Entity> all = new ArrayList<>();
            getEntities().getAll().forEach(all::add);
            for (Entity e : all) {
                if (e != p && tracks(p, e.chunkPosition())) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, e));
            }
        }
        return true;
    }

    /** ChunkMap's tracking: a player sees what lies within the view distance (10 chunks) of it. */
    public static boolean tracks(ServerPlayer p, ChunkPos at) {
        // Unlike Minecraft, the server's view distance and each entity type's tracking range are
        // not used, and StartTracking is posted only when an entity is added, not as players or
        // entities move.
        ChunkPos a = p.chunkPosition();
        return Math.max(Math.abs(a.x - at.x), Math.abs(a.z - at.z)) <= 10;
    }

    public void addRespawnedPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntity(player);
    }

    // --- effects: nothing is shown; the count is the number of players it would be sent to ---

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Unlike Minecraft, which counts only the players close enough to the point, every player
        // of the level is counted.
        return players().size();
    }

    /** Particles for one player only: nothing is drawn here; true when the player is in this level. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        return player.level() == this;
    }
}
