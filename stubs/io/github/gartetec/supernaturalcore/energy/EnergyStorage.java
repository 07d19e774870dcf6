// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.energy.EnergyStorage: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.energy;

import io.github.gartetec.supernaturalcore.attachment.EntityData;

import net.minecraft.nbt.CompoundTag;

/** An entity's energy pool; it starts full and regenerates slowly up to MAX_ENERGY. */
public class EnergyStorage extends EntityData {
    /** Regeneration per tick (0.5 per second). */
    public static final double REGEN_PER_TICK = 0.5 / 20.0;

    private double energy = -1;

    public EnergyStorage() {}

    @Override
    public String kind() {
        return "energy";
    }

    @Override
    public SyncTo syncTo() {
        return SyncTo.OWNER;
    }

    public double getEnergy() {
        if (energy < 0) energy = max();
        return energy;
    }

    public void setEnergy(double value) {
        double v = Math.max(0, Math.min(max(), value));
        if (v != energy) {
            energy = v;
            markDirty();
        }
    }

    private double max() {
        return owner == null ? 0 : EnergyAPI.getMaxEnergy(owner);
    }

    /** Server tick: regenerate, and clamp to a lowered maximum. */
    public void tick() {
        double e = getEnergy();
        double max = max();
        if (e > max) energy = max;
        else if (e < max) energy = Math.min(max, e + REGEN_PER_TICK);
    }

    @Override
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.putDouble("energy", energy);
        return out;
    }

    @Override
    public void load(CompoundTag tag) {
        energy = tag.contains("energy") ? tag.getDouble("energy") : -1;
    }
}
