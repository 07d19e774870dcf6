/*
 * Keeps the ledger of deals and a per-demon tally of owed souls as saved data in the overworld's
 * storage, so one copy serves the whole server. Each method here that changes either collection
 * calls setDirty so the game writes the data back, and save and load turn both into a tag and
 * back. Deal ids come from a counter that is saved too, so they stay unique across restarts.
 */
package io.github.gartetec.waywardcraft.deal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The saved record of every deal, kept with the overworld, along with the
 * souls still owed to demons.
 */
public class DealData extends SavedData {
    private static final String NAME = "waywardcraft_deals";

    private final List<Deal> deals = new ArrayList<>();
    /**
     * Next id to hand out; starts at 1 and is only ever increased here.
     */
    private int nextId = 1;

    /** Souls owed to demons, waiting to be paid out. */
    private final Map<UUID, Double> pendingSouls = new HashMap<>();

    public void owe(UUID demon, double souls) {
        // Adds to any existing debt: owing 1.5 and then 2 to the same demon leaves 3.5.
        pendingSouls.merge(demon, souls, Double::sum);
        setDirty();
    }

    /** Removes and returns the owed souls (0 if none). */
    public double takeOwed(UUID demon) {
        Double owed = pendingSouls.remove(demon);
        if (owed != null) {
            setDirty();
        }
        return owed == null ? 0 : owed;
    }

    public static DealData get(MinecraftServer server) {
        // Loads the saved data under NAME the first time, or makes an empty ledger if none exists,
        // and returns the same instance on later calls.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(DealData::new, DealData::load), NAME);
    }

    public Deal add(Deal deal) {
        // Overwrites any id the deal carried with the next free one.
        deal.id = nextId++;
        deals.add(deal);
        setDirty();
        return deal;
    }

    public List<Deal> all() {
        // The stored list itself, not a copy; this method does not mark the data dirty.
        return deals;
    }

    public List<Deal> bySeller(UUID seller) {
        List<Deal> out = new ArrayList<>();
        for (Deal d : deals) {
            if (d.seller.equals(seller)) {
                out.add(d);
            }
        }
        return out;
    }

    @Nullable
    public Deal byId(int id) {
        for (Deal d : deals) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    public boolean remove(int id) {
        boolean removed = deals.removeIf(d -> d.id == id);
        if (removed) {
            setDirty();
        }
        return removed;
    }

    /** Drops deals with nothing left to do; open ones are kept. */
    public void prune() {
        // A deal stays while Deal.open holds: a soul still owed, an assassination not done, or a
        // location spawn still pending before its due time.
        if (deals.removeIf(d -> !d.open())) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Deal d : deals) {
            list.add(d.save());
        }
        tag.put("deals", list);
        tag.putInt("nextId", nextId);
        CompoundTag owed = new CompoundTag();
        // Keys are UUID strings, since NBT compound keys are strings; load parses them back.
        pendingSouls.forEach((id, souls) -> owed.putDouble(id.toString(), souls));
        tag.put("pendingSouls", owed);
        return tag;
    }

    public static DealData load(CompoundTag tag, HolderLookup.Provider registries) {
        DealData data = new DealData();
        ListTag list = tag.getList("deals", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try {
                data.deals.add(Deal.load(list.getCompound(i)));
            } catch (RuntimeException ignored) {
                // A corrupt entry: the deal is unreadable. Skip it; the rest
                // of the ledger stays intact.
            }
        }
        // An absent counter reads as 0 and becomes 1; skipping unreadable deals leaves the counter
        // as saved, so their ids are not handed out again.
        data.nextId = Math.max(1, tag.getInt("nextId"));
        CompoundTag owed = tag.getCompound("pendingSouls");
        for (String k : owed.getAllKeys()) {
            try {
                data.pendingSouls.put(UUID.fromString(k), owed.getDouble(k));
            } catch (IllegalArgumentException ignored) {
                // Bad key, skip.
            }
        }
        return data;
    }
}
