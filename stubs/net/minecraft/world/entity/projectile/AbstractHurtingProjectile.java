// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractHurtingProjectile: only what WaywardCraft uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 movement, Level level) {
        this(type, level);
        moveTo(owner.getX(), owner.getY(), owner.getZ(), getYRot(), getXRot());
        setOwner(owner);
        setRot(owner.getYRot(), owner.getXRot());
        setDeltaMovement(movement.normalize().scale(accelerationPower));
    }

    @Override
    public void tick() {
        super.tick();
        impactOnMove();
        if (isRemoved()) return;
        Vec3 m = getDeltaMovement();
        setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
        // Drag here is always 0.95, while Minecraft uses 0.8 in water.
        setDeltaMovement(m.add(m.normalize().scale(accelerationPower)).scale(0.95));
        if (tickCount > 1200 && !level().isClientSide) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("acceleration_power", accelerationPower);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("acceleration_power")) accelerationPower = tag.getDouble("acceleration_power");
    }
}
