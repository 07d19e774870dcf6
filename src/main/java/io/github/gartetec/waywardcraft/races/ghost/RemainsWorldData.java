/*
 * Keeps, per server level, a map from "x,y,z" keys to the owner and death id of the remains
 * tracked there, persisted as saved data. get fetches or creates the instance; put and remove mark
 * it dirty so save writes the map under "remains", and load rebuilds it. entries hands out the
 * live map, so iterating callers collect keys and remove them afterwards.
 */
package io.github.gartetec.waywardcraft.races.ghost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-level index of tracked death remains.
 * Key = "x,y,z" of the remains' master cell.
 */
public class RemainsWorldData extends SavedData {

    private static final String TAG = "waywardcraft_remains";

    public record Entry(UUID ownerUuid, String deathId) {}

    private final Map<String, Entry> remains = new HashMap<>();

    public static RemainsWorldData get(ServerLevel level) {
        // The factory uses the no-arg constructor for a level with nothing saved yet and load for
        // one that has data under TAG.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RemainsWorldData::new, RemainsWorldData::load), TAG);
    }

    public Entry put(String key, Entry entry) {
        remains.put(key, entry);
        setDirty();
        return entry;
    }

    public Entry get(String key) {
        return remains.get(key);
    }

    public Entry remove(String key) {
        // Marks dirty even when the key was absent; the result is then null.
        Entry e = remains.remove(key);
        setDirty();
        return e;
    }

    public java.util.Map<String, Entry> entries() {
        return remains;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag list = new CompoundTag();
        remains.forEach((key, entry) -> {
            CompoundTag e = new CompoundTag();
            e.putUUID("owner", entry.ownerUuid());
            // A null death id is saved as "", so after a reload it reads back as "".
            e.putString("death", entry.deathId() == null ? "" : entry.deathId());
            list.put(key, e);
        });
        tag.put("remains", list);
        return tag;
    }

    public static RemainsWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        RemainsWorldData data = new RemainsWorldData();
        CompoundTag list = tag.getCompound("remains");
        for (String key : list.getAllKeys()) {
            CompoundTag e = list.getCompound(key);
            // Entries saved without an owner are skipped on load.
            UUID owner = e.contains("owner") ? e.getUUID("owner") : null;
            if (owner != null) {
                data.remains.put(key, new Entry(owner, e.getString("death")));
            }
        }
        return data;
    }
}
