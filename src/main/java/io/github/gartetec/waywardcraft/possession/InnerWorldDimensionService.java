/*
 * Builds a per-owner dimension at runtime: getOrCreate returns a loaded level for the owner's key
 * if one exists, otherwise clones the template level stem into the stem registry and constructs a
 * new ServerLevel. The server internals it needs (chunk progress factory, executor, storage
 * access) are read by getFieldByType through reflection. The new level is put in the server's
 * world map before the load event is posted, so handlers can already find it there.
 */
package io.github.gartetec.waywardcraft.possession;

import com.google.common.collect.ImmutableList;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.server.level.progress.ChunkProgressListenerFactory;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

public final class InnerWorldDimensionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceLocation TEMPLATE_ID = ResourceLocation.fromNamespaceAndPath("waywardcraft", "inner_world");
    public static final double SPAWN_Y = -62;

    private InnerWorldDimensionService() {}

    /**
     * Returns the existing level when either lookup finds it, so repeated calls for one owner
     * reuse one level. Throws IllegalStateException if the template stem is missing; on every
     * other path shown it returns a non-null level.
     */
    public static ServerLevel getOrCreate(MinecraftServer server, UUID ownerId) {
        ResourceKey<Level> worldKey = InnerWorldDimensions.innerWorld(ownerId);
        ServerLevel existing = server.getLevel(worldKey);
        if (existing != null) {
            return existing;
        }

        Map<ResourceKey<Level>, ServerLevel> map = server.forgeGetWorldMap();
        ServerLevel cached = map.get(worldKey);
        if (cached != null) {
            return cached;
        }

        Registry<LevelStem> stemRegistry = server.registryAccess().registryOrThrow(Registries.LEVEL_STEM);
        ResourceKey<LevelStem> stemKey = ResourceKey.create(Registries.LEVEL_STEM, worldKey.location());
        LevelStem stem = stemRegistry.get(stemKey);
        // A stem keyed like the dimension may already exist from an earlier call, and then it is
        // reused instead of registered again.
        if (stem == null) {
            ResourceKey<LevelStem> templateStemKey = ResourceKey.create(Registries.LEVEL_STEM, TEMPLATE_ID);
            LevelStem template = stemRegistry.get(templateStemKey);
            if (template == null) {
                throw new IllegalStateException("Cannot create inner world: template stem " + TEMPLATE_ID + " is missing");
            }
            stem = new LevelStem(template.type(), template.generator());
            // The registry is frozen while the server runs, so it is unfrozen only around this one
            // registration and frozen again straight after.
            MappedRegistry<LevelStem> writable = (MappedRegistry<LevelStem>) stemRegistry;
            writable.unfreeze();
            writable.register(stemKey, stem, RegistrationInfo.BUILT_IN);
            writable.freeze();
        }

        int spawnChunkRadius = server.getGameRules().getInt(GameRules.RULE_SPAWN_CHUNK_RADIUS);
        ChunkProgressListener progress = getFieldByType(server, ChunkProgressListenerFactory.class).create(spawnChunkRadius);
        Executor executor = getFieldByType(server, Executor.class);
        LevelStorageSource.LevelStorageAccess storage = getFieldByType(server, LevelStorageSource.LevelStorageAccess.class);
        // Folding the two UUID halves into one long gives each owner its own stable biome zoom
        // seed, which BiomeManager then hashes.
        long zoomSeed = BiomeManager.obfuscateSeed(ownerId.getMostSignificantBits() ^ ownerId.getLeastSignificantBits());
        // The new level borrows the overworld's level data through a derived view and shares the
        // overworld's random sequences. It gets no custom spawners, and the boolean passed as
        // false is the tick-time flag.
        DerivedLevelData levelData = new DerivedLevelData(server.getWorldData(), server.getWorldData().overworldData());

        ServerLevel created = new ServerLevel(
                server,
                executor,
                storage,
                levelData,
                worldKey,
                stem,
                progress,
                server.getWorldData().isDebugWorld(),
                zoomSeed,
                ImmutableList.of(),
                false,
                server.overworld().getRandomSequences()
        );

        map.put(worldKey, created);
        server.markWorldsDirty();
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(created));
        LOGGER.info("Created inner world dimension {}", worldKey.location());
        return created;
    }

    /**
     * Scans only fields declared directly on MinecraftServer and returns the first non-null one
     * whose type fits; null matches are skipped. Throws IllegalStateException when none fits or a
     * field cannot be read.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getFieldByType(MinecraftServer server, Class<T> type) {
        for (Field field : MinecraftServer.class.getDeclaredFields()) {
            if (type.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(server);
                    if (value != null) {
                        return (T) value;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot read MinecraftServer field " + field.getName(), e);
                }
            }
        }
        throw new IllegalStateException("No MinecraftServer field assignable to " + type.getName());
    }
}
