// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.attachment.EntityData: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.attachment;

import io.github.gartetec.supernaturalcore.network.CoreSync;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * Base of every per-entity store of the core (race, abilities, spells, keybinds, energy, grace,
 * soul, wards, astral state). Each is a serializable data attachment on the entity; the owner is
 * bound whenever the store is fetched through the core's API. markDirty queues a sync.
 */
public abstract class EntityData implements INBTSerializable<CompoundTag> {
    /** Who receives a sync of this store. */
    public enum SyncTo { NONE, OWNER, TRACKERS }

    protected LivingEntity owner;
    private CompoundTag lastSent;

    public LivingEntity owner() {
        return owner;
    }

    public void bind(LivingEntity owner) {
        this.owner = owner;
    }

    public abstract String kind();

    public abstract SyncTo syncTo();

    public abstract CompoundTag save();

    /** Replaces the whole state (load from disk, copy on clone). */
    public abstract void load(CompoundTag tag);

    /** Applies a sync from the server on the client. Stores keep their objects where they can. */
    public void loadSynced(CompoundTag tag) {
        load(tag);
    }

    public void markDirty() {
        CoreSync.queue(this);
    }

    public CompoundTag lastSent() {
        return lastSent;
    }

    public void setLastSent(CompoundTag tag) {
        this.lastSent = tag;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        return save();
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        load(tag);
    }
}
