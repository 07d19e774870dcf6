// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.grace.GraceStorage: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.grace;

import io.github.gartetec.supernaturalcore.attachment.EntityData;

import net.minecraft.nbt.CompoundTag;

/**
 * An entity's grace and its damaged grace. The effective maximum is MAX_GRACE minus damaged grace
 * (negative damaged grace is borrowed grace and raises it).
 */
public class GraceStorage extends EntityData {
    private double grace = -1;
    private double damaged;

    public GraceStorage() {}

    @Override
    public String kind() {
        return "grace";
    }

    @Override
    public SyncTo syncTo() {
        return SyncTo.OWNER;
    }

    public double getGrace() {
        if (grace < 0) grace = max();
        return grace;
    }

    public void setGrace(double value) {
        double v = Math.max(0, Math.min(max(), value));
        if (v != grace) {
            grace = v;
            markDirty();
        }
    }

    public double getDamaged() {
        return damaged;
    }

    public void setDamaged(double value) {
        if (value != damaged) {
            damaged = value;
            if (grace > max()) grace = Math.max(0, max());
            markDirty();
        }
    }

    private double max() {
        return owner == null ? 0 : GraceAPI.getMaxGrace(owner);
    }

    /** Server tick: GRACE_REGENERATION and GRACE_REPARATION per second, unless GRACE_DISABLED. */
    public void tick() {
        if (owner == null) return;
        double g = getGrace();
        double max = max();
        if (g > max) {
            grace = Math.max(0, max);
            return;
        }
        if (GraceAPI.isDisabled(owner)) return;
        double repair = GraceAPI.attr(owner, io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes.GRACE_REPARATION) / 20.0;
        if (repair > 0 && damaged > 0) damaged = Math.max(0, damaged - repair);
        double regen = GraceAPI.attr(owner, io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes.GRACE_REGENERATION) / 20.0;
        if (regen > 0 && g < max()) grace = Math.min(max(), g + regen);
    }

    @Override
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.putDouble("grace", grace);
        out.putDouble("damaged", damaged);
        return out;
    }

    @Override
    public void load(CompoundTag tag) {
        grace = tag.contains("grace") ? tag.getDouble("grace") : -1;
        damaged = tag.getDouble("damaged");
    }
}
