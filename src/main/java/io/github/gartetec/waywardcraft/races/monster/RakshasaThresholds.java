/*
 * Keeps a per-level saved map from packed block positions to the UUID of the player who owns a
 * threshold there. add and remove edit the map and mark the data dirty so it is written on the
 * next save, and owns checks the stored owner. save writes each entry as a pos/owner compound in
 * one list, and load rebuilds the map from that list.
 */
package io.github.gartetec.waywardcraft.races.monster;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-saved map of threshold block positions, each owned by one player.
 */
public class RakshasaThresholds extends SavedData {
    private static final String NAME = "waywardcraft_rakshasa_thresholds";

    /**
     * Keys are BlockPos.asLong values, so each position holds at most one owner.
     */
    private final Map<Long, UUID> owners = new HashMap<>();

    public static RakshasaThresholds get(ServerLevel level) {
        // Returns the stored instance if present; otherwise it loads one through load or creates
        // an empty one.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(RakshasaThresholds::new, RakshasaThresholds::load),
                NAME);
    }

    public void add(ServerLevel level, BlockPos pos, UUID owner) {
        // Adding at an occupied position replaces the previous owner.
        owners.put(pos.asLong(), owner);
        setDirty();
    }

    public void remove(ServerLevel level, BlockPos pos) {
        // Marks dirty only when an entry was actually removed, so removing an unowned position
        // writes nothing.
        if (owners.remove(pos.asLong()) != null) setDirty();
    }

    /** True only when exactly this player owns a threshold at {@code pos}. */
    public boolean owns(ServerLevel level, BlockPos pos, UUID who) {
        // An unowned position gives null from the map, which no UUID equals, so this returns
        // false.
        return who.equals(owners.get(pos.asLong()));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        owners.forEach((pos, uuid) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("pos", pos);
            e.putUUID("owner", uuid);
            list.add(e);
        });
        tag.put("thresholds", list);
        return tag;
    }

    public static RakshasaThresholds load(CompoundTag tag, HolderLookup.Provider registries) {
        RakshasaThresholds data = new RakshasaThresholds();
        ListTag list = tag.getList("thresholds", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            // Entries without an owner UUID are skipped.
            if (e.hasUUID("owner")) data.owners.put(e.getLong("pos"), e.getUUID("owner"));
        }
        return data;
    }
}
