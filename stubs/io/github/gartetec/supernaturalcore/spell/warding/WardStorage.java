// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.warding.WardStorage: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell.warding;

import java.util.ArrayList;
import java.util.List;

import io.github.gartetec.supernaturalcore.attachment.EntityData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** The wards on an entity, one per id; expired ones are pruned. Server only. */
public class WardStorage extends EntityData {
    private final List<WardEntry> wards = new ArrayList<>();

    public WardStorage() {}

    @Override
    public String kind() {
        return "wards";
    }

    @Override
    public SyncTo syncTo() {
        return SyncTo.NONE;
    }

    public void add(WardEntry ward) {
        wards.removeIf(w -> w.id().equals(ward.id()));
        wards.add(ward);
    }

    public List<WardEntry> active(long gameTime) {
        wards.removeIf(w -> w.expired(gameTime));
        return List.copyOf(wards);
    }

    @Override
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        for (WardEntry w : wards) list.add(w.save());
        out.put("wards", list);
        return out;
    }

    @Override
    public void load(CompoundTag tag) {
        wards.clear();
        ListTag list = tag.getList("wards", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) wards.add(WardEntry.load(list.getCompound(i)));
    }
}
