// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: only what WaywardCraft uses.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @org.jetbrains.annotations.Nullable private net.minecraft.server.level.ServerPlayer cause;

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    public void setCause(@org.jetbrains.annotations.Nullable net.minecraft.server.level.ServerPlayer cause) { this.cause = cause; }

    @org.jetbrains.annotations.Nullable
    public net.minecraft.server.level.ServerPlayer getCause() { return cause; }

    @Override
    public void tick() {
        super.tick();
        // Only counts down and discards, whereas Minecraft's bolt also re-flashes, sets fire and
        // strikes entities unless it is visual-only, a flag this stub ignores.
        if (--life < 0 && !level().isClientSide) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
