// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.ability.api;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** One entity's record of one learned ability: toggle flag, cooldowns per mode, and a free tag. */
public class SupernaturalAbilityInstance {
    private final Abilities storage;
    private final SupernaturalAbility ability;
    private final ResourceLocation abilityId;
    private boolean toggled;
    private boolean intrinsic;
    private final Map<Integer, Integer> cooldowns = new TreeMap<>();
    private CompoundTag tag;

    // Key state while a press is held (server side, not saved).
    boolean pressed;
    boolean holding;
    int heldTicks;
    int pressSlot;
    int pressMode;

    SupernaturalAbilityInstance(Abilities storage, SupernaturalAbility ability, ResourceLocation abilityId) {
        this.storage = storage;
        this.ability = ability;
        this.abilityId = abilityId;
    }

    public SupernaturalAbility getAbility() {
        return ability;
    }

    public ResourceLocation getAbilityId() {
        return abilityId;
    }

    public boolean isToggled() {
        return toggled;
    }

    /** Sets the flag only; no hook runs. */
    public void setToggled(boolean toggled) {
        if (this.toggled == toggled) return;
        this.toggled = toggled;
        storage.markDirty();
    }

    public boolean isOnCooldown(int mode) {
        return getCooldown(mode) > 0;
    }

    public int getCooldown(int mode) {
        return cooldowns.getOrDefault(mode, 0);
    }

    public void setCooldown(int mode, int ticks) {
        if (ticks <= 0) cooldowns.remove(mode);
        else cooldowns.put(mode, ticks);
        storage.markDirty();
    }

    public CompoundTag getTag() {
        return tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** Granted by the race rather than learned. */
    public boolean isIntrinsic() {
        return intrinsic;
    }

    void setIntrinsic(boolean intrinsic) {
        this.intrinsic = intrinsic;
    }

    public boolean canActivateAbility(LivingEntity entity) {
        return ability.canActivateAbility(this, entity);
    }

    public boolean canBeToggled(LivingEntity entity) {
        return ability.canBeToggled(this, entity);
    }

    /** Counts cooldowns down by one tick. */
    void tickCooldowns() {
        cooldowns.replaceAll((mode, t) -> t - 1);
        cooldowns.values().removeIf(t -> t <= 0);
    }

    CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.putString("id", abilityId.toString());
        out.putBoolean("toggled", toggled);
        out.putBoolean("intrinsic", intrinsic);
        if (!cooldowns.isEmpty()) {
            CompoundTag cd = new CompoundTag();
            cooldowns.forEach((mode, t) -> cd.putInt(Integer.toString(mode), t));
            out.put("cooldowns", cd);
        }
        if (tag != null) out.put("tag", tag.copy());
        return out;
    }

    void load(CompoundTag in) {
        toggled = in.getBoolean("toggled");
        intrinsic = in.getBoolean("intrinsic");
        cooldowns.clear();
        CompoundTag cd = in.getCompound("cooldowns");
        for (String key : cd.getAllKeys()) {
            try {
                cooldowns.put(Integer.parseInt(key), cd.getInt(key));
            } catch (NumberFormatException ignored) {
                // not a mode index
            }
        }
        tag = in.contains("tag") ? in.getCompound("tag").copy() : null;
    }
}
