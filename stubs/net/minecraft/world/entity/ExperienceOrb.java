// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: only what WaywardCraft uses.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public int getValue() { return value; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /**
     * Reads only Value, whereas Minecraft's orb also saves and loads Health, Age and Count.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { value = tag.getShort("Value"); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("Value", (short) value); }
}
