// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.ability.api.Abilities: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.ability.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.attachment.EntityData;
import io.github.gartetec.supernaturalcore.keybind.KeybindData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The abilities an entity has learned, keyed by registry name; race-intrinsic ones are in the same
 * map, flagged as intrinsic. Also runs presses, holds, releases, toggles and the per-tick hooks.
 */
public class Abilities extends EntityData {
    private final Map<ResourceLocation, SupernaturalAbilityInstance> learned = new LinkedHashMap<>();

    public Abilities() {}

    @Override
    public String kind() {
        return "abilities";
    }

    @Override
    public SyncTo syncTo() {
        return SyncTo.TRACKERS;
    }

    /** A copy, so callers may forget abilities while iterating it. */
    public Map<ResourceLocation, SupernaturalAbilityInstance> getLearnedAbilities() {
        return new LinkedHashMap<>(learned);
    }

    public Optional<SupernaturalAbilityInstance> getAbility(SupernaturalAbility ability) {
        ResourceLocation id = idOf(ability);
        return id == null ? Optional.empty() : Optional.ofNullable(learned.get(id));
    }

    public SupernaturalAbilityInstance getAbility(ResourceLocation id) {
        return id == null ? null : learned.get(id);
    }

    /** Learns the ability; an intrinsic one becomes learned for good. */
    public SupernaturalAbilityInstance learnAbility(SupernaturalAbility ability) {
        ResourceLocation id = idOf(ability);
        if (id == null) return null;
        SupernaturalAbilityInstance inst = learned.get(id);
        if (inst == null) {
            inst = new SupernaturalAbilityInstance(this, ability, id);
            learned.put(id, inst);
        } else {
            inst.setIntrinsic(false);
        }
        markDirty();
        return inst;
    }

    /** Grants a race-intrinsic ability (kept only while the race grants it). */
    public void learnIntrinsic(SupernaturalAbility ability) {
        ResourceLocation id = idOf(ability);
        if (id == null || learned.containsKey(id)) return;
        SupernaturalAbilityInstance inst = new SupernaturalAbilityInstance(this, ability, id);
        inst.setIntrinsic(true);
        learned.put(id, inst);
        markDirty();
    }

    /** Forgets the intrinsic abilities not in the given list (a race change). */
    public void dropIntrinsicExcept(List<SupernaturalAbility> keep) {
        Set<ResourceLocation> keepIds = new HashSet<>();
        for (SupernaturalAbility a : keep) {
            ResourceLocation id = idOf(a);
            if (id != null) keepIds.add(id);
        }
        for (SupernaturalAbilityInstance inst : new ArrayList<>(learned.values())) {
            if (inst.isIntrinsic() && !keepIds.contains(inst.getAbilityId())) forgetAbility(inst.getAbility());
        }
    }

    public void forgetAbility(SupernaturalAbility ability) {
        ResourceLocation id = idOf(ability);
        if (id == null) return;
        SupernaturalAbilityInstance inst = learned.remove(id);
        if (inst == null) return;
        if (owner != null) ability.onForgetAbility(inst, owner);
        if (owner != null) {
            KeybindData keys = CoreAttachments.peek(owner, CoreAttachments.KEYBINDS);
            if (keys != null) keys.unbindEverywhere(id);
        }
        markDirty();
    }

    private static ResourceLocation idOf(SupernaturalAbility ability) {
        if (ability == null) return null;
        ResourceLocation id = AbilityAPI.getAbilityRegistry().getId(ability);
        return id != null ? id : ability.getRegistryName();
    }

    // ── activation ─────────────────────────────────────────────────────────

    /** A key press (server side). True when the ability was pressed. */
    public boolean press(ResourceLocation id, int slot, int mode) {
        SupernaturalAbilityInstance inst = learned.get(id);
        return inst != null && press(inst, slot, mode);
    }

    public boolean press(SupernaturalAbilityInstance inst, int slot, int mode) {
        if (owner == null || !owner.isAlive()) return false;
        SupernaturalAbility ability = inst.getAbility();
        if (!ability.canActivateAbility(inst, owner) || !ability.canAfford(inst, owner)) return false;
        if (!AbilityEvents.fireActivate(this, inst, owner, slot, mode)) return false;
        inst.pressed = true;
        inst.holding = true;
        inst.heldTicks = 0;
        inst.pressSlot = slot;
        inst.pressMode = mode;
        ability.onPressed(inst, owner, slot, mode);
        return true;
    }

    /** A key release: ends the hold and calls onRelease for a press that went through. */
    public void release(ResourceLocation id, int slot, int mode) {
        SupernaturalAbilityInstance inst = learned.get(id);
        if (inst != null) release(inst, slot, mode);
    }

    public void release(SupernaturalAbilityInstance inst, int slot, int mode) {
        if (owner == null || !inst.pressed) return;
        inst.pressed = false;
        inst.holding = false;
        inst.getAbility().onRelease(inst, owner, slot, mode);
    }

    public boolean toggle(ResourceLocation id, int slot, int mode) {
        SupernaturalAbilityInstance inst = learned.get(id);
        return inst != null && toggle(inst, slot, mode);
    }

    /** Toggles the ability off, or on when it may be activated. True when it changed state. */
    public boolean toggle(SupernaturalAbilityInstance inst, int slot, int mode) {
        if (owner == null) return false;
        SupernaturalAbility ability = inst.getAbility();
        if (inst.isToggled()) {
            inst.setToggled(false);
            ability.onToggleOff(inst, owner, mode);
            return true;
        }
        if (!owner.isAlive() || !ability.canBeToggled(inst, owner)) return false;
        if (!ability.canActivateAbility(inst, owner) || !ability.canAfford(inst, owner)) return false;
        if (!AbilityEvents.fireActivate(this, inst, owner, slot, mode)) return false;
        inst.setToggled(true);
        ability.onToggleOn(inst, owner, mode);
        return true;
    }

    /** True while a press of this ability is being held. */
    public boolean isHeld(SupernaturalAbilityInstance inst) {
        return inst.pressed && inst.holding;
    }

    public boolean isPressed(SupernaturalAbilityInstance inst) {
        return inst.pressed;
    }

    /** Every tick on both sides: cooldowns, held keys, and onTick where canTick. */
    public void tick() {
        if (owner == null) return;
        for (SupernaturalAbilityInstance inst : new ArrayList<>(learned.values())) {
            if (learned.get(inst.getAbilityId()) != inst) continue;
            inst.tickCooldowns();
            SupernaturalAbility ability = inst.getAbility();
            if (inst.pressed && inst.holding) {
                inst.heldTicks++;
                boolean more = ability.onHeld(inst, owner, inst.heldTicks);
                if (!more || inst.heldTicks >= ability.getMaxHeldTime(inst, owner)) inst.holding = false;
            }
            if (learned.get(inst.getAbilityId()) == inst && ability.canTick(inst, owner)) ability.onTick(inst, owner);
        }
    }

    // ── storage ────────────────────────────────────────────────────────────

    @Override
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        for (SupernaturalAbilityInstance inst : learned.values()) list.add(inst.save());
        out.put("abilities", list);
        return out;
    }

    /** Keeps the instance objects of abilities still present, so held references stay valid. */
    @Override
    public void load(CompoundTag tag) {
        ListTag list = tag.getList("abilities", Tag.TAG_COMPOUND);
        Map<ResourceLocation, SupernaturalAbilityInstance> next = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("id"));
            if (id == null) continue;
            SupernaturalAbility ability = AbilityAPI.getAbilityRegistry().get(id);
            if (ability == null) continue;
            SupernaturalAbilityInstance inst = learned.get(id);
            if (inst == null) inst = new SupernaturalAbilityInstance(this, ability, id);
            inst.load(entry);
            next.put(id, inst);
        }
        learned.clear();
        learned.putAll(next);
    }
}
