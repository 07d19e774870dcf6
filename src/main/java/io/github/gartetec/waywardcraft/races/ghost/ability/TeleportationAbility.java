/*
 * Blinks the user 8 blocks horizontally along the gaze, keeping their height. If the salt ward
 * blocks the target block, a message is shown instead. Otherwise it takes 10 energy, shows portal
 * particles at both ends and starts a 100-tick cooldown. Activation needs cooldown 0 to be
 * inactive and at least 10 energy.
 */
package io.github.gartetec.waywardcraft.races.ghost.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.races.ghost.SaltWardUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Short phase-blink. */
public class TeleportationAbility extends SupernaturalAbility {

    private static final double RANGE = 8.0;
    private static final double ENERGY_COST = 10.0;

    @Override public Category getCategory() { return Category.MAGIC; }
    public int getModes(SupernaturalAbilityInstance instance) { return 1; }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        return !instance.isOnCooldown(0) && EnergyAPI.hasEnergy(user, ENERGY_COST);
    }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Server-side only.
        if (entity.level().isClientSide()) return;

        Vec3 look = entity.getLookAngle();
        Vec3 start = entity.position();
        // Only the horizontal part of the look vector is scaled, so pitch shortens the jump.
        // Looking 60° up or down gives a horizontal length of 0.5, which is a 4-block blink.
        Vec3 target = start.add(look.x * RANGE, 0.0, look.z * RANGE);
        // The salt check runs before energy is taken, so a blocked blink costs nothing.
        if (SaltWardUtil.shouldBlockTeleport(entity, BlockPos.containing(target))) {
            entity.sendSystemMessage(Component.literal("Salt repels you — you cannot teleport across it."));
            return;
        }
        if (!EnergyAPI.tryConsume(entity, ENERGY_COST)) return;

        entity.teleportTo(target.x, entity.getY(), target.z);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.PORTAL, start.x, start.y + entity.getBbHeight() * 0.5, start.z,
                    24, 0.3, 0.4, 0.3, 0.05);
            level.sendParticles(ParticleTypes.PORTAL, target.x, entity.getY() + entity.getBbHeight() * 0.5, target.z,
                    24, 0.3, 0.4, 0.3, 0.05);
        }
        instance.setCooldown(mode, 100); // 5 sec
    }

    public CombatRole getCombatRole(SupernaturalAbilityInstance instance, LivingEntity entity) { return CombatRole.MOVEMENT; }
    /**
     * True when the energy covers one blink, 10 points.
     */
    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return EnergyAPI.getEnergy(entity) >= ENERGY_COST;
    }
}
