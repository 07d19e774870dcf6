/*
 * Moves the orb in a straight line by adding its motion to its position each tick, with no drag or
 * gravity applied. On the server, the first tick starts a looping effect for everyone tracking the
 * orb. Every tick checks the path for a hit before moving. A hit damages any entity struck and
 * then bursts the orb. Bursting stops the loop, plays a burst effect around the orb and discards
 * it. Once LIFETIME runs out, the orb bursts even without a hit.
 */
package io.github.gartetec.waywardcraft.entity;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A ball of holy energy: it flies straight, unslowed and unfallen, and bursts on whatever it
 * meets, hurting what it hits. It fades after a few seconds in the air.
 */
public class EnergyOrbEntity extends Projectile {
    private static final float DAMAGE = 8.0F;
    /** Five seconds of flight. */
    private static final int LIFETIME = 100;

    /**
     * Set once the loop effect has been sent, so it starts only once per orb.
     */
    private boolean shown;

    public EnergyOrbEntity(EntityType<? extends EnergyOrbEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!shown && !level().isClientSide()) {
            S2CPlayFxPayload.sendLoopToTrackers(this, WaywardEffects.ENERGY_ORB, S2CPlayFxPayload.ROTATE_NONE, 0f);
            shown = true;
        }
        // The hit is checked against the path the orb is about to take this tick, so it stops at
        // whatever it would otherwise pass through.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            hitTargetOrDeflectSelf(hit);
            // A burst discards the orb, and returning here keeps a removed orb from moving.
            if (isRemoved()) return;
        }
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        // tickCount passes 100 on tick 101, about five seconds at twenty ticks a second.
        if (tickCount > LIFETIME) burst();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        Entity owner = getOwner();
        // With no owner, the orb itself is named as the one responsible for the damage.
        target.hurt(damageSources().source(SupernaturalDamageTypes.HOLY, this, owner == null ? this : owner), DAMAGE);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        burst();
    }

    private void burst() {
        if (level() instanceof ServerLevel level) {
            S2CPlayFxPayload.sendStop(this, WaywardEffects.ENERGY_ORB);
            S2CPlayFxPayload.sendToArea(level, position(), WaywardEffects.ENERGY_BURST);
        }
        discard();
    }
}
