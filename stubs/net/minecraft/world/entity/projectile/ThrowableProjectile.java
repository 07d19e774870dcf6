// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableProjectile: only what WaywardCraft uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        setOwner(shooter);
    }

    protected double getDefaultGravity() { return 0.03; }

    @Override
    public void tick() {
        super.tick();
        impactOnMove();
        if (isRemoved()) return;
        Vec3 m = getDeltaMovement();
        setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
        // Drag here is always 0.99, while Minecraft uses 0.8 in water.
        Vec3 next = m.scale(0.99);
        if (!isNoGravity()) next = next.add(0.0, -getDefaultGravity(), 0.0);
        setDeltaMovement(next);
    }
}
