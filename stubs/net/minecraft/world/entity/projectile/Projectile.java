// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: only what WaywardCraft uses.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.ownerUUID = owner == null ? null : owner.getUUID();
        this.cachedOwner = owner;
    }

    @Nullable
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() instanceof ServerLevel sl) {
            cachedOwner = sl.getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    public Vec3 getMovementToShoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize();
        double spread = 0.0172275 * inaccuracy;
        return dir.add(random.nextGaussian() * spread, random.nextGaussian() * spread, random.nextGaussian() * spread).scale(velocity);
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = getMovementToShoot(x, y, z, velocity, inaccuracy);
        setDeltaMovement(v);
        this.hasImpulse = true;
        double h = v.horizontalDistance();
        setYRot((float) (Mth.atan2(v.x, v.z) * 180.0F / (float) Math.PI));
        setXRot((float) (Mth.atan2(v.y, h) * 180.0F / (float) Math.PI));
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }

    /** Shoots along the shooter's view (pitch x, yaw y, z tilted up), adding the shooter's motion. */
    public void shootFromRotation(Entity shooter, float x, float y, float z, float velocity, float inaccuracy) {
        float rad = (float) Math.PI / 180.0F;
        shoot(-Mth.sin(y * rad) * Mth.cos(x * rad), -Mth.sin((x + z) * rad), Mth.cos(y * rad) * Mth.cos(x * rad), velocity, inaccuracy);
        Vec3 m = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(m.x, shooter.onGround() ? 0.0 : m.y, m.z));
    }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) return false;
        Entity owner = getOwner();
        // There is no left-owner check here, so the shooter can be hit at once. Minecraft keeps a
        // projectile from hitting its shooter until it has cleared the shooter's box.
        return owner == null || !owner.isPassengerOfSameVehicle(target);
    }

    /** This tick's hit on the way (if any) goes through ProjectileImpactEvent, then onto the target; true when something was hit. */
    protected boolean impactOnMove() {
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() == HitResult.Type.MISS) return false;
        if (!NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) hitTargetOrDeflectSelf(hit);
        return true;
    }

    protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult result) {
        // Always calls onHit and returns NONE. Minecraft first asks a hit entity for a deflection
        // and skips onHit when one happens.
        onHit(result);
        return ProjectileDeflection.NONE;
    }

    protected void onHit(HitResult result) {
        HitResult.Type type = result.getType();
        if (type == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) result);
        else if (type == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) result);
    }

    protected void onHitEntity(EntityHitResult result) {}

    protected void onHitBlock(BlockHitResult result) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
    }
}
