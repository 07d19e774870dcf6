// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event: mods set where and when their entity types may spawn naturally. */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    public enum Operation {
        /** Replaces any earlier predicate. */
        REPLACE,
        /** Passes when either predicate passes. */
        OR,
        /** Passes when both predicates pass. */
        AND
    }

    private record Placement(SpawnPlacementType placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<?> predicate) {}

    private final Map<EntityType<?>, Placement> placements = new LinkedHashMap<>();

    public RegisterSpawnPlacementsEvent() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        Placement old = placements.get(entityType);
        SpawnPlacements.SpawnPredicate<T> merged = predicate;
        if (old != null && operation != Operation.REPLACE) {
            SpawnPlacements.SpawnPredicate<T> prev = (SpawnPlacements.SpawnPredicate) old.predicate();
            merged = operation == Operation.OR
                    ? (type, level, spawnType, pos, random) -> prev.test(type, level, spawnType, pos, random)
                            || predicate.test(type, level, spawnType, pos, random)
                    : (type, level, spawnType, pos, random) -> prev.test(type, level, spawnType, pos, random)
                            && predicate.test(type, level, spawnType, pos, random);
        }
        // This stub passes SpawnPlacements only the merged predicate; the placement type and
        // heightmap stay in the private map and are read nowhere. NeoForge applies the placement
        // type and heightmap to the entity type's spawn data along with the predicate.
        placements.put(entityType, new Placement(placementType, heightmap, merged));
        SpawnPlacements.register(entityType, merged);
    }
}
