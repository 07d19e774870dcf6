// Stand-in for the akosevilskilltree mod's io.github.gartetec.akosevilskilltree.SkillStorage: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree;

import com.mojang.serialization.Codec;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** One entity's points, progress, unlocked and rolled nodes. */
public class SkillStorage {
    public static final Codec<SkillStorage> CODEC = CompoundTag.CODEC.xmap(SkillStorage::load, SkillStorage::save);

    final Map<ResourceLocation, Integer> points = new HashMap<>();
    final Map<ResourceLocation, Double> progress = new HashMap<>();
    final Map<ResourceLocation, Set<String>> unlocked = new HashMap<>();
    final Map<ResourceLocation, Set<String>> rolled = new HashMap<>();

    public Collection<String> getUnlocked(ResourceLocation treeId) {
        return Set.copyOf(unlocked.getOrDefault(treeId, Set.of()));
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag p = new CompoundTag();
        points.forEach((k, v) -> p.putInt(k.toString(), v));
        tag.put("points", p);
        CompoundTag g = new CompoundTag();
        progress.forEach((k, v) -> g.putDouble(k.toString(), v));
        tag.put("progress", g);
        tag.put("unlocked", saveSets(unlocked));
        tag.put("rolled", saveSets(rolled));
        return tag;
    }

    static SkillStorage load(CompoundTag tag) {
        SkillStorage s = new SkillStorage();
        CompoundTag p = tag.getCompound("points");
        for (String k : p.getAllKeys()) s.points.put(ResourceLocation.parse(k), p.getInt(k));
        CompoundTag g = tag.getCompound("progress");
        for (String k : g.getAllKeys()) s.progress.put(ResourceLocation.parse(k), g.getDouble(k));
        loadSets(tag.getCompound("unlocked"), s.unlocked);
        loadSets(tag.getCompound("rolled"), s.rolled);
        return s;
    }

    private static CompoundTag saveSets(Map<ResourceLocation, Set<String>> sets) {
        CompoundTag tag = new CompoundTag();
        sets.forEach((k, v) -> {
            ListTag list = new ListTag();
            for (String id : v) list.add(StringTag.valueOf(id));
            tag.put(k.toString(), list);
        });
        return tag;
    }

    private static void loadSets(CompoundTag tag, Map<ResourceLocation, Set<String>> into) {
        for (String k : tag.getAllKeys()) {
            Set<String> set = new LinkedHashSet<>();
            for (Tag t : tag.getList(k, Tag.TAG_STRING)) set.add(t.getAsString());
            into.put(ResourceLocation.parse(k), set);
        }
    }
}
