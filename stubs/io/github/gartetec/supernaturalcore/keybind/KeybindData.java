// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.keybind.KeybindData: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.keybind;

import java.util.HashMap;
import java.util.Map;

import io.github.gartetec.supernaturalcore.attachment.EntityData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Nine presets of three ability slots, the active preset, and a mode per ability. */
public class KeybindData extends EntityData {
    public static final int PRESETS = 9;
    public static final int SLOTS = 3;

    private final ResourceLocation[][] slots = new ResourceLocation[PRESETS][SLOTS];
    private final Map<ResourceLocation, Integer> modes = new HashMap<>();
    private int activePreset;

    public KeybindData() {}

    @Override
    public String kind() {
        return "keybinds";
    }

    @Override
    public SyncTo syncTo() {
        return SyncTo.OWNER;
    }

    /** The ability bound to the slot in the active preset, or null. */
    public ResourceLocation getSlotAbility(int slot) {
        return slot < 0 || slot >= SLOTS ? null : slots[activePreset][slot];
    }

    public int getMode(ResourceLocation abilityId) {
        return abilityId == null ? 0 : modes.getOrDefault(abilityId, 0);
    }

    public int getActivePreset() {
        return activePreset;
    }

    public void bind(int slot, ResourceLocation abilityId) {
        if (slot < 0 || slot >= SLOTS) return;
        // An ability sits in one slot of a preset at a time.
        for (int s = 0; s < SLOTS; s++) if (abilityId != null && abilityId.equals(slots[activePreset][s])) slots[activePreset][s] = null;
        slots[activePreset][slot] = abilityId;
        markDirty();
    }

    public void setMode(ResourceLocation abilityId, int mode) {
        if (mode == 0) modes.remove(abilityId);
        else modes.put(abilityId, mode);
        markDirty();
    }

    public void setActivePreset(int preset) {
        activePreset = Math.floorMod(preset, PRESETS);
        markDirty();
    }

    /** Clears the ability from every preset (it was forgotten). */
    public void unbindEverywhere(ResourceLocation abilityId) {
        boolean changed = false;
        for (ResourceLocation[] preset : slots) {
            for (int s = 0; s < SLOTS; s++) {
                if (abilityId.equals(preset[s])) {
                    preset[s] = null;
                    changed = true;
                }
            }
        }
        if (modes.remove(abilityId) != null) changed = true;
        if (changed) markDirty();
    }

    @Override
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.putInt("preset", activePreset);
        CompoundTag presets = new CompoundTag();
        for (int p = 0; p < PRESETS; p++) {
            CompoundTag one = new CompoundTag();
            for (int s = 0; s < SLOTS; s++) if (slots[p][s] != null) one.putString(Integer.toString(s), slots[p][s].toString());
            if (!one.isEmpty()) presets.put(Integer.toString(p), one);
        }
        out.put("presets", presets);
        CompoundTag m = new CompoundTag();
        modes.forEach((id, mode) -> m.putInt(id.toString(), mode));
        out.put("modes", m);
        return out;
    }

    @Override
    public void load(CompoundTag tag) {
        activePreset = Math.floorMod(tag.getInt("preset"), PRESETS);
        CompoundTag presets = tag.getCompound("presets");
        for (int p = 0; p < PRESETS; p++) {
            CompoundTag one = presets.getCompound(Integer.toString(p));
            for (int s = 0; s < SLOTS; s++) {
                String key = Integer.toString(s);
                slots[p][s] = one.contains(key) ? ResourceLocation.tryParse(one.getString(key)) : null;
            }
        }
        modes.clear();
        CompoundTag m = tag.getCompound("modes");
        for (String key : m.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null) modes.put(id, m.getInt(key));
        }
    }
}
