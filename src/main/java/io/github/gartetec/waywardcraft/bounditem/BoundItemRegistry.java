/*
 * Keeps the server's table of bound item records keyed by item id, plus a second table of records
 * retired by tombstoning. get finds the single instance in the overworld's data storage and
 * creates it empty or loads it on first access. Mutating methods call setDirty only when something
 * changed, so the game rewrites the data at its next save. items() and tombstones() hand out the
 * maps themselves, and edits made through them are not flagged dirty here.
 */
package io.github.gartetec.waywardcraft.bounditem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-level saved data holding every registered bound item by its
 * {@link BoundItemRecord#itemId}, plus a tombstone archive of removed records.
 * One instance per server (attached to the overworld storage), never per-dimension.
 */
public final class BoundItemRegistry extends SavedData {

    private static final String TAG = "waywardcraft_bound_items";
    private static final String DATA_NAME = "bound_items";

    private final Map<UUID, BoundItemRecord> items = new HashMap<>();
    private final Map<UUID, BoundItemRecord> tombstones = new HashMap<>();

    public BoundItemRegistry() {
    }

    public static BoundItemRegistry get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // Always uses the overworld, so callers in any dimension share one instance; the factory
        // builds an empty registry or runs load on the stored tag.
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(BoundItemRegistry::new, BoundItemRegistry::load), TAG);
    }

    public BoundItemRecord get(UUID itemId) {
        return itemId == null ? null : items.get(itemId);
    }

    /**
     * An existing record is returned untouched, even when ownerId or itemType differ from the
     * stored ones; only a new record marks the data dirty.
     */
    public BoundItemRecord getOrCreate(UUID itemId, UUID ownerId, ResourceLocation itemType) {
        BoundItemRecord rec = items.get(itemId);
        if (rec == null) {
            rec = new BoundItemRecord(itemId, ownerId, itemType);
            items.put(itemId, rec);
            setDirty();
        }
        return rec;
    }

    public void put(BoundItemRecord rec) {
        // Records without an id are ignored; otherwise any record already under the same id is
        // replaced.
        if (rec.itemId == null) return;
        items.put(rec.itemId, rec);
        setDirty();
    }

    /**
     * Drops the record outright without leaving a tombstone.
     */
    public BoundItemRecord remove(UUID itemId) {
        BoundItemRecord removed = items.remove(itemId);
        if (removed != null) setDirty();
        return removed;
    }

    /**
     * Moves the record from the live map to the archive and marks it TOMBSTONED; a second call
     * finds nothing live and does nothing.
     */
    public void tombstone(UUID itemId) {
        BoundItemRecord rec = items.remove(itemId);
        if (rec != null) {
            rec.state = BoundItemState.TOMBSTONED;
            tombstones.put(itemId, rec);
            setDirty();
        }
    }

    public BoundItemRecord tombstoneOf(UUID itemId) {
        return itemId == null ? null : tombstones.get(itemId);
    }

    public Map<UUID, BoundItemRecord> items() {
        return items;
    }

    public Map<UUID, BoundItemRecord> tombstones() {
        return tombstones;
    }

    /**
     * Only the live map is consulted, and every state except TOMBSTONED and DESTROYED counts, so
     * MISSING or DUPLICATE records are still active.
     */
    public boolean isActive(UUID itemId) {
        BoundItemRecord rec = items.get(itemId);
        return rec != null
                && rec.state != BoundItemState.TOMBSTONED
                && rec.state != BoundItemState.DESTROYED;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag list = new CompoundTag();
        for (Map.Entry<UUID, BoundItemRecord> e : items.entrySet()) {
            CompoundTag t = new CompoundTag();
            e.getValue().save(t, registries);
            list.put(e.getKey().toString(), t);
        }
        tag.put("items", list);
        CompoundTag tombs = new CompoundTag();
        for (Map.Entry<UUID, BoundItemRecord> e : tombstones.entrySet()) {
            CompoundTag t = new CompoundTag();
            e.getValue().save(t, registries);
            tombs.put(e.getKey().toString(), t);
        }
        tag.put("tombstones", tombs);
        return tag;
    }

    /**
     * Map keys are ignored: each record is stored under its own item_id and dropped if it has
     * none. A missing items or tombstones section reads as an empty compound.
     */
    public static BoundItemRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        BoundItemRegistry data = new BoundItemRegistry();
        CompoundTag list = tag.getCompound("items");
        for (String key : list.getAllKeys()) {
            BoundItemRecord rec = BoundItemRecord.load(list.getCompound(key), registries);
            if (rec.itemId != null) data.items.put(rec.itemId, rec);
        }
        CompoundTag tombs = tag.getCompound("tombstones");
        for (String key : tombs.getAllKeys()) {
            BoundItemRecord rec = BoundItemRecord.load(tombs.getCompound(key), registries);
            if (rec.itemId != null) data.tombstones.put(rec.itemId, rec);
        }
        return data;
    }
}
