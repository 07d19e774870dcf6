// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.soul.SoulStorage: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.soul;

import io.github.gartetec.supernaturalcore.attachment.EntityData;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;

import net.minecraft.nbt.CompoundTag;

/** An entity's current soul; it regenerates by SOUL_REGENERATION per second up to MAX_SOUL minus DAMAGED_SOUL. */
public class SoulStorage extends EntityData {
    private double soul = -1;

    public SoulStorage() {}

    @Override
    public String kind() {
        return "soul";
    }

    @Override
    public SyncTo syncTo() {
        return SyncTo.OWNER;
    }

    public double getSoul() {
        if (soul < 0) soul = cap();
        return Math.min(soul, Math.max(0, cap()));
    }

    public void setSoul(double value) {
        double v = Math.max(0, Math.min(cap(), value));
        if (v != soul) {
            soul = v;
            markDirty();
        }
    }

    /** What the soul may regenerate up to. */
    public double cap() {
        if (owner == null) return 0;
        double max = SoulAPI.getMaxSoul(owner);
        double damaged = SupernaturalAttributes.value(owner, SupernaturalAttributes.DAMAGED_SOUL, 0.0);
        return Math.max(0, max - Math.max(0, damaged));
    }

    public void tick() {
        if (owner == null) return;
        double cap = cap();
        double s = soul < 0 ? cap : soul;
        if (s > cap) soul = cap;
        else {
            double regen = SupernaturalAttributes.value(owner, SupernaturalAttributes.SOUL_REGENERATION,
                    SupernaturalAttributes.DEFAULT_SOUL_REGENERATION) / 20.0;
            if (regen > 0 && s < cap) soul = Math.min(cap, s + regen);
            else soul = s;
        }
    }

    @Override
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.putDouble("soul", soul);
        return out;
    }

    @Override
    public void load(CompoundTag tag) {
        soul = tag.contains("soul") ? tag.getDouble("soul") : -1;
    }
}
