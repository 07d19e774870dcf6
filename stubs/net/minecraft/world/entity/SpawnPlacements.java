// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacements: only what WaywardCraft uses.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

public class SpawnPlacements {
    private static final java.util.Map<EntityType<?>, SpawnPredicate<?>> DATA_BY_TYPE = new java.util.HashMap<>();

    /** Sets a type's spawn rule (the loader does it for each RegisterSpawnPlacementsEvent entry). */
    public static <T extends Entity> void register(EntityType<T> type, SpawnPredicate<T> predicate) {
        DATA_BY_TYPE.put(type, predicate);
    }

    /** The natural spawner's and spawners' check: the type's rule, or true when it has none. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        SpawnPredicate<T> predicate = (SpawnPredicate<T>) DATA_BY_TYPE.get(type);
        return predicate == null || predicate.test(type, level, spawnType, pos, random);
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random);
    }
}
