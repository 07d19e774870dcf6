// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: only what WaywardCraft uses.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** Keeps each named saved data instance in a map for the life of the level (nothing goes to disk). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage() {
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData existing = cache.get(name);
        if (existing != null) return (T) existing;
        T made = factory.constructor().get();
        cache.put(name, made);
        return made;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        return (T) cache.get(name);
    }

    public synchronized void set(String name, SavedData data) {
        cache.put(name, data);
    }
}
