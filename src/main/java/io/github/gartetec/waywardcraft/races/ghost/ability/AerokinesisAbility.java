package io.github.gartetec.waywardcraft.races.ghost.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;
import io.github.gartetec.waywardcraft.races.ghost.SaltWardUtil;
import io.github.gartetec.waywardcraft.world.BlockPermission;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Aerokinesis — a toggled wind around the caster. While on, it shoves every living thing
 * in range along the caster's look direction and, now and then, breaks a nearby salt block.
 */
public class AerokinesisAbility extends SupernaturalAbility {

    /** Energy drained each tick while toggled. */
    private static final double ENERGY_PER_TICK = 0.4;

    /** Reach of the wind around the caster. */
    private static final double RADIUS_XZ = 10.0;
    /**
     * Vertical half-reach. It is added to the caster's own bounding box, so the reach is measured
     * from the hitbox edges. It is also the vertical spread of the snow.
     */
    private static final double RADIUS_Y = 5.0;

    @Override
    public Category getCategory() {
        return Category.MAGIC;
    }

    public boolean canBeToggled(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    public void onTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // Energy is paid first. If a tick can't be paid, the wind switches off and stays off until
        // toggled again.
        if (!EnergyAPI.tryConsume(entity, ENERGY_PER_TICK)) {
            instance.setToggled(false);
            return;
        }
        if (!(entity.level() instanceof ServerLevel level)) return;

        // Snow drifting through the area every tick (fewer flakes when the Effekseer effect is
        // available), plus a wind effect sent out from the caster at most every 60 ticks.
        boolean authored = WaywardEffects.effekseerInstalled();
        level.sendParticles(ParticleTypes.SNOWFLAKE,
                entity.getX(), entity.getY() + 1.0, entity.getZ(),
                authored ? 6 : 24, RADIUS_XZ, RADIUS_Y, RADIUS_XZ, 0.02);

        long now = level.getGameTime();
        // A missing key reads as 0, so the first gust fires at once. After that, gusts come at
        // most once every 60 game ticks, and only when the authored effect is available.
        if (authored && now - entity.getPersistentData().getLong("aerokinesis_gust") >= 60L) {
            entity.getPersistentData().putLong("aerokinesis_gust", now);
            // Point the gust along the caster's look, flattened to the horizontal; fall back to
            // the body's yaw when looking straight up or down.
            Vec3 look = entity.getLookAngle();
            Vec3 along = new Vec3(look.x, 0.0, look.z);
            // A squared length under 1e-4 means the horizontal part is shorter than 0.01. That
            // happens when the caster looks almost straight up or down.
            if (along.lengthSqr() < 1.0e-4) {
                along = Vec3.directionFromRotation(0.0F, entity.getYRot());
            }
            S2CPlayFxPayload.sendToArea(level, entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0),
                    WaywardEffects.WIND, along.normalize(), 1.0F);
        }

        // One horizontal push direction shared by everything in range.
        Vec3 push = entity.getLookAngle().multiply(0.4, 0.0, 0.4).normalize().scale(0.10);

        AABB box = entity.getBoundingBox().inflate(RADIUS_XZ, RADIUS_Y, RADIUS_XZ);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != entity && e.isAlive());
        for (LivingEntity target : targets) {
            target.push(push.x, 0.004, push.z);
            // Flags the new velocity to be sent to clients. Without it, players would not feel the
            // push.
            target.hurtMarked = true;
        }

        // Once a second, a 10% chance to break a random salt block near the caster.
        if (entity.tickCount % 20 == 0 && level.getRandom().nextFloat() < 0.10f) {
            breakSalt(level, entity.blockPosition(), entity);
        }
    }

    /**
     * Makes up to 64 random tries in a 21×11×21 cube around the caster (±10, ±5, ±10), matching
     * the wind radii. Only the first salt block found is destroyed, and only through
     * BlockPermission. If no try hits salt, nothing happens.
     */
    private static void breakSalt(Level level, BlockPos center, Entity actor) {
        int n = 64;
        while (n-- > 0) {
            BlockPos p = center.offset(
                    level.getRandom().nextInt(21) - 10,
                    level.getRandom().nextInt(11) - 5,
                    level.getRandom().nextInt(21) - 10);
            if (SaltWardUtil.isSaltBlock(level, p)) {
                BlockPermission.destroy(level, p, actor);
                return;
            }
        }
    }

    /**
     * Only one tick's cost is needed to start.
     */
    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return EnergyAPI.getEnergy(entity) >= ENERGY_PER_TICK;
    }
}
