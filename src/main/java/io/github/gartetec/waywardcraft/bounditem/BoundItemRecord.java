/*
 * Holds the server's mutable view of one bound item: who owns it, its lifecycle state, and where
 * and when it was last seen, from location kind and entity or block position down to slot. save
 * writes it into a CompoundTag under short keys and omits null fields. load reads it back with
 * defaults for anything missing or unparseable, so partial tags still load. copy gives a snapshot
 * that can be changed without touching the original.
 */
package io.github.gartetec.waywardcraft.bounditem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Server-side record of a single bound item, keyed by {@link #itemId}. The
 * actual ItemStack lives in the world/inventories; the record tracks where it
 * was last known to be. Serialized into this mod's own saved data.
 */
public final class BoundItemRecord {

    public static final String DEFAULT_DIM = "minecraft:overworld";

    public UUID itemId;
    public UUID ownerId;
    /**
     * Starts equal to ownerId in the constructor, and load fills it from ownerId when the tag
     * lacks it.
     */
    public UUID lastKnownOwnerId;
    public BoundItemState state = BoundItemState.ACTIVE;

    public BoundItemLocation locationType = BoundItemLocation.UNKNOWN;
    public UUID entityId;
    public ResourceKey<Level> dimension = Level.OVERWORLD;
    public BlockPos pos;
    /**
     * -1 means no slot; save always writes this field, so -1 survives a round trip instead of
     * becoming the 0 that getInt returns for a missing key.
     */
    public int slot = -1;
    public ResourceLocation itemType;

    public long lastSeenTick;
    public long revision;

    public BoundItemRecord() {
    }

    public BoundItemRecord(UUID itemId, UUID ownerId, ResourceLocation itemType) {
        this.itemId = itemId;
        this.ownerId = ownerId;
        this.lastKnownOwnerId = ownerId;
        this.itemType = itemType;
    }

    public BoundItemRecord copy() {
        BoundItemRecord c = new BoundItemRecord();
        c.itemId = itemId;
        c.ownerId = ownerId;
        c.lastKnownOwnerId = lastKnownOwnerId;
        c.state = state;
        c.locationType = locationType;
        c.entityId = entityId;
        c.dimension = dimension;
        // BlockPos may be a mutable subclass, so immutable() keeps later changes to the source
        // position out of the copy.
        c.pos = pos == null ? null : pos.immutable();
        c.slot = slot;
        c.itemType = itemType;
        c.lastSeenTick = lastSeenTick;
        c.revision = revision;
        return c;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (itemId != null) tag.putUUID("item_id", itemId);
        if (ownerId != null) tag.putUUID("owner_id", ownerId);
        if (lastKnownOwnerId != null) tag.putUUID("last_owner", lastKnownOwnerId);
        // Enums are stored by name, so renaming a constant makes existing saved tags fall back to
        // the default in load.
        tag.putString("state", state.name());
        tag.putString("loc", locationType.name());
        if (entityId != null) tag.putUUID("entity", entityId);
        if (dimension != null) tag.putString("dim", dimension.location().toString());
        if (pos != null) {
            tag.putInt("x", pos.getX());
            tag.putInt("y", pos.getY());
            tag.putInt("z", pos.getZ());
        }
        tag.putInt("slot", slot);
        if (itemType != null) tag.putString("item", itemType.toString());
        tag.putLong("seen", lastSeenTick);
        tag.putLong("rev", revision);
        return tag;
    }

    public static BoundItemRecord load(CompoundTag tag, HolderLookup.Provider registries) {
        BoundItemRecord r = new BoundItemRecord();
        if (tag.contains("item_id")) r.itemId = tag.getUUID("item_id");
        if (tag.contains("owner_id")) r.ownerId = tag.getUUID("owner_id");
        if (tag.contains("last_owner")) r.lastKnownOwnerId = tag.getUUID("last_owner");
        if (r.lastKnownOwnerId == null) r.lastKnownOwnerId = r.ownerId;
        r.state = parseEnum(BoundItemState.class, tag.getString("state"), BoundItemState.ACTIVE);
        r.locationType = parseEnum(BoundItemLocation.class, tag.getString("loc"), BoundItemLocation.UNKNOWN);
        if (tag.contains("entity")) r.entityId = tag.getUUID("entity");
        String dim = tag.getString("dim");
        // An absent dim key reads as the empty string and means overworld; ResourceLocation.parse
        // throws on malformed text, unlike tryParse used for the item type, which yields null.
        r.dimension = dim.isEmpty() ? Level.OVERWORLD
                : ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dim));
        // Only x is checked, because save always writes all three coordinates together.
        if (tag.contains("x")) {
            r.pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
        }
        r.slot = tag.getInt("slot");
        String item = tag.getString("item");
        r.itemType = item.isEmpty() ? null : ResourceLocation.tryParse(item);
        r.lastSeenTick = tag.getLong("seen");
        r.revision = tag.getLong("rev");
        return r;
    }

    /**
     * Blank names and names that match no constant return the fallback; for example, "DUPLICATE"
     * gives BoundItemState.DUPLICATE, while "LOST" gives the fallback.
     */
    private static <T extends Enum<T>> T parseEnum(Class<T> type, String name, T fallback) {
        if (name == null || name.isEmpty()) return fallback;
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
