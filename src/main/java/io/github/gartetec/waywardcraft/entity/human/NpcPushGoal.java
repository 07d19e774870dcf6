/*
 * A one-shot demon goal that shoves the target. It fires when the target is alive, within 7
 * blocks, in sight and not immune, and the demon's power is ready. `start` flings the target away
 * horizontally with an upward kick, puffs smoke and sets the power cooldown. Because
 * `canContinueToUse` is always false, the goal ends right after `start`, so only the cooldown
 * spaces uses apart.
 */
package io.github.gartetec.waywardcraft.entity.human;

import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Demon power: push. Flings the quarry away from the demon with an upward pop.
 */
public class NpcPushGoal extends Goal {
    private static final double RANGE = 7.0;
    private static final int COOLDOWN = 120;

    private final HumanEntity demon;

    public NpcPushGoal(HumanEntity demon) {
        this.demon = demon;
        // Only LOOK is claimed, so movement goals keep running alongside this one.
        this.setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity t = demon.getTarget();
        // Compares squared distance against 7 × 7 = 49, avoiding a square root.
        return t != null && t.isAlive() && demon.powerReady()
                && demon.distanceToSqr(t) <= RANGE * RANGE
                && demon.hasLineOfSight(t)
                // Special children are immune to the shove.
                && !SpecialChild.isImmune(t);
    }

    @Override
    public boolean canContinueToUse() {
        return false; // instant effect
    }

    @Override
    public void start() {
        LivingEntity t = demon.getTarget();
        if (t == null) return;
        demon.getLookControl().setLookAt(t, 30f, 30f);

        // Launch away from the demon with a strong upward pop.
        Vec3 dir = t.position().subtract(demon.position());
        dir = new Vec3(dir.x, 0, dir.z);
        // When the target stands almost on the demon's column (horizontal length under 0.01
        // blocks), the offset has no usable direction, so the demon's facing is used instead.
        if (dir.lengthSqr() < 1.0e-4) dir = demon.getLookAngle();
        // Flattened again because the look vector may point up or down.
        dir = new Vec3(dir.x, 0, dir.z).normalize();
        t.setDeltaMovement(dir.x * 1.4, 0.45, dir.z * 1.4);
        // Set so the new velocity is sent to clients.
        t.hurtMarked = true;

        if (demon.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SMOKE, t.getX(), t.getY() + 1.0, t.getZ(), 12, 0.3, 0.4, 0.3, 0.05);
        }
        demon.setPowerCooldown(COOLDOWN);
    }
}
