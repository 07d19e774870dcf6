/*
 * An angel goal that channels damage for up to 40 ticks against a target within 5 blocks and in
 * sight. `canUse` stores the target, `start` resets the counter and halts navigation, and each
 * `tick` pins the target, shows particles and deals periodic damage. The channel ends early if the
 * target dies or moves beyond 6 blocks, and `stop` always applies the 200-tick cooldown.
 */
package io.github.gartetec.waywardcraft.entity.human;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Angel power: a short holy channel that holds the target in place and damages it. */
public class NpcSmiteGoal extends Goal {
    private static final double RANGE = 5.0;
    private static final int CHANNEL = 40;   // channel length in ticks
    private static final int COOLDOWN = 200;

    private final HumanEntity angel;
    private LivingEntity target;
    /**
     * Ticks elapsed in the current channel; reset in start.
     */
    private int ticks;

    public NpcSmiteGoal(HumanEntity angel) {
        this.angel = angel;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity t = angel.getTarget();
        if (t == null || !t.isAlive() || !angel.powerReady()) return false;
        if (angel.distanceToSqr(t) > RANGE * RANGE || !angel.hasLineOfSight(t)) return false;
        target = t;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Allows one extra block of slack: (5 + 1)² = 36, so a target knocked slightly out of the
        // starting range does not end the channel.
        return ticks < CHANNEL && target != null && target.isAlive()
                && angel.distanceToSqr(target) <= (RANGE + 1) * (RANGE + 1);
    }

    @Override
    public void start() {
        ticks = 0;
        angel.getNavigation().stop();
    }

    @Override
    public void stop() {
        // Applied here rather than in start, so the cooldown begins whenever the channel ends,
        // early or not.
        angel.setPowerCooldown(COOLDOWN);
        target = null;
    }

    /**
     * Makes tick run every game tick, so CHANNEL and the modulo timings count real ticks.
     */
    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        ticks++;
        angel.getLookControl().setLookAt(target, 30f, 30f);
        target.setDeltaMovement(Vec3.ZERO); // anchor the quarry in the light

        // Particles and damage happen only on the server; the earlier lines still run on any side.
        if (!(angel.level() instanceof ServerLevel level)) return;
        Vec3 c = target.position().add(0, target.getBbHeight() * 0.6, 0);
        if (ticks % 2 == 0) level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 4, 0.3, 0.4, 0.3, 0.05);

        // With ticks running from 1 to 40, hits land on 2, 7, 12 … 37, which is eight hits, or 40
        // damage per full channel (80 against doubled targets).
        if (ticks % 5 == 2) {
            float damage = 5f;
            // Double against demons and monsters.
            if (RaceUtil.isDemonRace(target) || MonsterUtil.isMonster(target)) {
                damage *= 2f;
            }
            target.hurt(level.damageSources().source(SupernaturalDamageTypes.ANGELIC_KEY, angel), damage);
        }
    }
}
