/*
 * Fires the banshee scream on the server. After paying its energy, it scans a box around the user
 * and keeps the entities whose centre falls in a flat, forward-facing lane of fixed reach, width
 * and height. Each one caught takes magic damage, is flung forward and up, is marked deafened, and
 * feeds a screaming player's banshee growth. Effects and two sounds then play at the mouth, with a
 * vanilla sonic-boom particle only when effekseerInstalled reports false. The cooldown starts
 * last.
 */
package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;
import io.github.gartetec.waywardcraft.races.monster.Deafness;
import io.github.gartetec.waywardcraft.races.monster.MonsterGrowth;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The banshee's scream: a forward box that hurts, shoves, lifts and deafens
 * everything caught in it.
 */
public class SonicScreamAbility extends SupernaturalAbility {

    private static final double REACH = 10.0;
    private static final double HALF_WIDTH = 2.5;
    private static final double HALF_HEIGHT = 2.0;
    /**
     * Paid up front by tryConsume, and canAfford checks the same amount. A failed payment ends the
     * press with no scream and no cooldown.
     */
    private static final double ENERGY = 20.0;
    private static final int COOLDOWN = 200;

    @Override
    public Category getCategory() {
        return Category.SPECIES;
    }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        return !instance.isOnCooldown(0);
    }

    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return EnergyAPI.getEnergy(entity) >= ENERGY;
    }

    public int getMaxHeldTime(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return 1; // instant burst
    }

    @Override
    public boolean isCombatUsable(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return true;
    }

    public double getCombatRange(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return REACH;
    }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (!EnergyAPI.tryConsume(entity, ENERGY)) return;

        Vec3 look = entity.getLookAngle();
        Vec3 forward = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal part, so the yaw alone gives the
        // forward direction instead.
        if (forward.lengthSqr() < 1.0e-4) forward = Vec3.directionFromRotation(0, entity.getYRot());
        forward = forward.normalize();

        Vec3 origin = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        DamageSource source = entity.damageSources().source(SupernaturalDamageTypes.MAGIC, entity);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(REACH, HALF_HEIGHT, REACH),
                e -> e != entity && e.isAlive())) {
            Vec3 rel = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(origin);
            // The horizontal dot product gives the distance along the forward line. Targets up to
            // half a block behind the origin still count.
            double ahead = rel.x * forward.x + rel.z * forward.z;
            if (ahead < -0.5 || ahead > REACH) continue;
            // The horizontal cross product gives the sideways distance from the line. Half the
            // target's width is added, so a box edge inside the lane is enough.
            double side = Math.abs(rel.x * forward.z - rel.z * forward.x);
            if (side > HALF_WIDTH + target.getBbWidth() * 0.5) continue;
            if (Math.abs(rel.y) > HALF_HEIGHT + target.getBbHeight() * 0.5) continue;

            target.hurt(source, 3.0F);
            // A lift and a shove down the line of fire, weaker further away.
            double push = 1.6 * (1.0 - ahead / (REACH + 2.0));
            // The push falls off linearly with distance ahead. At 0 it is 1.6, and at the full
            // reach of 10 it is 1.6 × (1 − 10/12) ≈ 0.27, so it never reaches zero inside the
            // lane.
            target.setDeltaMovement(forward.x * push, 0.35, forward.z * push);
            // Flags the velocity change so it is sent to clients.
            target.hurtMarked = true;
            Deafness.screamedAt(target);
            // Feeding runs once per entity caught, so growth scales with how many the scream hits.
            if (entity instanceof ServerPlayer p) MonsterGrowth.feed(p, MonsterKind.BANSHEE, 6.0);
        }

        Vec3 mouth = origin.add(forward.scale(0.5));
        S2CPlayFxPayload.sendToArea(level, mouth, WaywardEffects.PUSH,
                look.scale(-1), 1.3F);
        level.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.HOSTILE, 2.5F, 1.4F);
        level.playSound(null, mouth.x, mouth.y, mouth.z, SoundEvents.GHAST_SCREAM,
                SoundSource.HOSTILE, 2.5F, 0.6F);
        if (!WaywardEffects.effekseerInstalled()) {
            Vec3 wave = mouth.add(forward.scale(1.5));
            level.sendParticles(ParticleTypes.SONIC_BOOM, wave.x, wave.y, wave.z, 1, 0, 0, 0, 0);
        }
        instance.setCooldown(mode, COOLDOWN);
    }
}
