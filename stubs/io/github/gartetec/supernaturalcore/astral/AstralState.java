// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.astral.AstralState: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.astral;

import io.github.gartetec.supernaturalcore.attachment.EntityData;

import net.minecraft.nbt.CompoundTag;

/** Per-entity astral flags kept by the core (revealed). Saved; WaywardCraft syncs it itself. */
public class AstralState extends EntityData {
    private boolean revealed;

    public AstralState() {}

    @Override
    public String kind() {
        return "astral";
    }

    @Override
    public SyncTo syncTo() {
        return SyncTo.NONE;
    }

    public boolean isRevealed() {
        return revealed;
    }

    public void setRevealed(boolean revealed) {
        this.revealed = revealed;
    }

    @Override
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.putBoolean("revealed", revealed);
        return out;
    }

    @Override
    public void load(CompoundTag tag) {
        revealed = tag.getBoolean("revealed");
    }
}
