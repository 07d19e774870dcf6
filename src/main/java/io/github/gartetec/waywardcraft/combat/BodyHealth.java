package io.github.gartetec.waywardcraft.combat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnknownNullability;

/**
 * Per-part health: damage, bandages, splints, rot, grafts, and destroyed or
 * removed parts.
 */
public class BodyHealth implements INBTSerializable<CompoundTag> {

    /**
     * The arrays are indexed by BodyPart ordinal and sized to the enum.
     */
    private final float[] damage = new float[BodyPart.values().length];
    private final int[] bandage = new int[BodyPart.values().length];
    private final float[] rot = new float[BodyPart.values().length];
    /**
     * Each flag set is a bitmask with bit 1 << ordinal; an int leaves room for 32 parts.
     */
    private int destroyed;
    private int removed;
    private int splinted;

    /** Grafted limbs, by the part they replace. */
    private final Map<BodyPart, LimbSource> grafts = new EnumMap<>(BodyPart.class);

    /** Ordinal of the most recent part struck, or -1. */
    public int lastPart = -1;
    /** Game tick of the last hit, or -1. */
    public long lastHitTick = -1;
    /** Whether the current blow landed. */
    public transient boolean lastStruck;
    /** Ordinal of the part struck by a fatal blow, kept apart from {@link #lastPart}. Transient. */
    public transient int fatalPart = -1;
    /** The saved main arm; 0 when none is saved. */
    public int savedMainArm;
    /** Set whenever the state changes. */
    public transient boolean dirty;

    public float damage(BodyPart part) { return damage[part.ordinal()]; }
    public void setDamage(BodyPart part, float value) {
        float v = Math.max(0f, value);
        // Negative values clamp to 0, and dirty is set only on a real change.
        if (v != damage[part.ordinal()]) { damage[part.ordinal()] = v; dirty = true; }
    }
    public boolean destroyed(BodyPart part) { return (destroyed & (1 << part.ordinal())) != 0; }
    public void setDestroyed(BodyPart part, boolean value) {
        int before = destroyed;
        destroyed = value ? destroyed | (1 << part.ordinal()) : destroyed & ~(1 << part.ordinal());
        if (before != destroyed) dirty = true;
    }
    public boolean removed(BodyPart part) { return (removed & (1 << part.ordinal())) != 0; }
    public void setRemoved(BodyPart part, boolean value) {
        int before = removed;
        removed = value ? removed | (1 << part.ordinal()) : removed & ~(1 << part.ordinal());
        if (before != removed) dirty = true;
    }
    /** Out of commission: destroyed or removed. */
    public boolean outOfUse(BodyPart part) { return destroyed(part) || removed(part); }

    public boolean splinted(BodyPart part) { return (splinted & (1 << part.ordinal())) != 0; }
    public void setSplinted(BodyPart part, boolean value) {
        int before = splinted;
        splinted = value ? splinted | (1 << part.ordinal()) : splinted & ~(1 << part.ordinal());
        if (before != splinted) dirty = true;
    }

    /** Ticks left on a bandage; 0 means not bandaged. */
    public int bandage(BodyPart part) { return bandage[part.ordinal()]; }
    public void setBandage(BodyPart part, int ticks) {
        int v = Math.max(0, ticks);
        // Dirty is set only when a part goes from unbandaged to bandaged or back. A countdown from
        // 100 to 99 doesn't mark it, but 1 to 0 does.
        if ((v > 0) != (bandage[part.ordinal()] > 0)) dirty = true;
        bandage[part.ordinal()] = v;
    }
    public boolean bandaged(BodyPart part) { return bandage[part.ordinal()] > 0; }

    /** Tissue decay, 0–2. */
    public float rot(BodyPart part) { return rot[part.ordinal()]; }
    public void setRot(BodyPart part, float value) {
        float v = Math.max(0f, Math.min(2.0f, value));
        // Dirty is set only when rot crosses a 0.05 step. For example, 0.51 to 0.54 stays at step
        // 10, but 0.54 to 0.56 goes from 10 to 11.
        if ((int) (v * 20) != (int) (rot[part.ordinal()] * 20)) dirty = true;
        rot[part.ordinal()] = v;
    }

    /** The limb grafted onto a part, or null. */
    @Nullable
    public LimbSource graft(BodyPart part) { return grafts.get(part); }
    public void setGraft(BodyPart part, @Nullable LimbSource source) {
        // A removal that found an entry counts as a change, and so does a put unless the old value
        // equals the new one; a null old value counts as a change.
        boolean changed = source == null ? grafts.remove(part) != null : !source.equals(grafts.put(part, source));
        if (changed) dirty = true;
    }
    /**
     * This returns the live map, and changes made through it don't set dirty.
     */
    public java.util.Map<BodyPart, LimbSource> grafts() { return grafts; }

    /** Bitmasks of the per-part flags. */
    public int destroyedMask() { return destroyed; }
    public int removedMask()   { return removed; }
    public int splintedMask()  { return splinted; }
    public int bandagedMask() {
        int m = 0;
        for (BodyPart p : BodyPart.values()) if (bandaged(p)) m |= 1 << p.ordinal();
        return m;
    }

    /** True when no part carries any damage, loss, splint, bandage, rot or graft, and no main arm is saved. */
    public boolean whole() {
        if (destroyed != 0 || removed != 0 || splinted != 0 || !grafts.isEmpty() || savedMainArm != 0) return false;
        for (float d : damage) if (d > 0) return false;
        for (int b : bandage) if (b > 0) return false;
        for (float r : rot) if (r > 0) return false;
        return true;
    }

    /**
     * Adopt another body's state wholesale. The last-hit markers are reset.
     */
    public void copyFrom(BodyHealth other) {
        // savedMainArm, fatalPart and lastStruck are left as they were.
        System.arraycopy(other.damage, 0, damage, 0, damage.length);
        System.arraycopy(other.bandage, 0, bandage, 0, bandage.length);
        System.arraycopy(other.rot, 0, rot, 0, rot.length);
        destroyed = other.destroyed;
        removed = other.removed;
        splinted = other.splinted;
        grafts.clear();
        grafts.putAll(other.grafts);
        lastPart = -1;
        lastHitTick = -1;
        dirty = true;
    }

    @Override
    public @UnknownNullability CompoundTag serializeNBT(HolderLookup.Provider provider) {
        var tag = new CompoundTag();
        for (var p : BodyPart.values()) {
            // Zero values are not written. On load a missing key reads as 0, which gives back the
            // same state.
            if (damage[p.ordinal()] > 0) tag.putFloat(p.id(), damage[p.ordinal()]);
            if (bandage[p.ordinal()] > 0) tag.putInt("bandage_" + p.id(), bandage[p.ordinal()]);
            if (rot[p.ordinal()] > 0) tag.putFloat("rot_" + p.id(), rot[p.ordinal()]);
        }
        tag.putInt("destroyed", destroyed);
        tag.putInt("removed", removed);
        tag.putInt("splinted", splinted);
        tag.putInt("mainArm", savedMainArm);
        if (!grafts.isEmpty()) {
            var g = new CompoundTag();
            grafts.forEach((part, src) -> g.put(part.id(), src.save()));
            tag.put("grafts", g);
        }
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        for (var p : BodyPart.values()) {
            damage[p.ordinal()] = tag.getFloat(p.id());
            bandage[p.ordinal()] = tag.getInt("bandage_" + p.id());
            rot[p.ordinal()] = tag.getFloat("rot_" + p.id());
        }
        destroyed = tag.getInt("destroyed");
        removed = tag.getInt("removed");
        splinted = tag.getInt("splinted");
        savedMainArm = tag.getInt("mainArm");
        grafts.clear();
        // A missing "grafts" entry reads as an empty tag, so there are no grafts. Entries that
        // fail to load are dropped.
        var g = tag.getCompound("grafts");
        for (var p : BodyPart.values()) {
            if (g.contains(p.id())) {
                var src = LimbSource.load(g.getCompound(p.id()));
                if (src != null) grafts.put(p, src);
            }
        }
        // Loaded state counts as changed.
        dirty = true;
    }
}
