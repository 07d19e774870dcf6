// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.impl.SpellStorage: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.github.gartetec.supernaturalcore.attachment.EntityData;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** The spells an entity knows and their remaining cooldowns (ticks). */
public class SpellStorage extends EntityData {
    private final Set<ResourceLocation> known = new LinkedHashSet<>();
    private final Map<ResourceLocation, Integer> cooldowns = new HashMap<>();

    public SpellStorage() {}

    @Override
    public String kind() {
        return "spells";
    }

    @Override
    public SyncTo syncTo() {
        return SyncTo.OWNER;
    }

    public Collection<ResourceLocation> getKnownSpells() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(known));
    }

    public boolean knows(ResourceLocation id) {
        return id != null && known.contains(id);
    }

    public boolean learn(ResourceLocation id) {
        if (id == null || !known.add(id)) return false;
        markDirty();
        return true;
    }

    public boolean forget(ResourceLocation id) {
        if (id == null || !known.remove(id)) return false;
        markDirty();
        return true;
    }

    public int getCooldown(Spell spell) {
        ResourceLocation id = SpellAPI.getSpellRegistry().getId(spell);
        return id == null ? 0 : cooldowns.getOrDefault(id, 0);
    }

    public void setCooldown(Spell spell, int ticks) {
        ResourceLocation id = SpellAPI.getSpellRegistry().getId(spell);
        if (id == null) return;
        if (ticks <= 0) cooldowns.remove(id);
        else cooldowns.put(id, ticks);
        markDirty();
    }

    /** Counts every cooldown down by one tick. */
    public void tick() {
        if (cooldowns.isEmpty()) return;
        cooldowns.replaceAll((id, t) -> t - 1);
        cooldowns.values().removeIf(t -> t <= 0);
    }

    @Override
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        for (ResourceLocation id : known) list.add(StringTag.valueOf(id.toString()));
        out.put("known", list);
        CompoundTag cd = new CompoundTag();
        cooldowns.forEach((id, t) -> cd.putInt(id.toString(), t));
        out.put("cooldowns", cd);
        return out;
    }

    @Override
    public void load(CompoundTag tag) {
        known.clear();
        ListTag list = tag.getList("known", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id != null) known.add(id);
        }
        cooldowns.clear();
        CompoundTag cd = tag.getCompound("cooldowns");
        for (String key : cd.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null) cooldowns.put(id, cd.getInt(key));
        }
    }
}
