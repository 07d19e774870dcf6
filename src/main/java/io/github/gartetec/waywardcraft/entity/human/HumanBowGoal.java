/*
 * Sends a bow-holding human toward its target, and halts it once it is in range and has seen the
 * target for DRAW_TICKS ticks. Each tick updates seeTime, then moves or stops, then takes one of
 * three actions: it looses a fully drawn bow, drops a draw after a long loss of sight, or starts a
 * new draw once attackTime has counted down. stop clears both counters and lowers the bow, so a
 * restarted goal can draw on its first tick.
 */
package io.github.gartetec.waywardcraft.entity.human;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;

/**
 * A human with a bow keeps its distance, draws while it can see its target, and looses once the
 * bow is fully drawn; {@code attackInterval} ticks pass before it draws again.
 */
public class HumanBowGoal extends Goal {
    /** Ticks a bow is drawn before it looses. */
    private static final int DRAW_TICKS = 20;

    private final HumanEntity human;
    private final double speed;
    private final int attackInterval;
    private final float rangeSqr;
    /**
     * -1 means no wait, so the first tick can start a draw; after a shot it holds attackInterval.
     */
    private int attackTime = -1;
    private int seeTime;

    public HumanBowGoal(HumanEntity human, double speed, int attackInterval, float range) {
        this.human = human;
        this.speed = speed;
        this.attackInterval = attackInterval;
        // Kept squared so it compares with distanceToSqr without a square root.
        this.rangeSqr = range * range;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean holdingBow() {
        return human.isHolding(stack -> stack.getItem() instanceof BowItem);
    }

    @Override
    public boolean canUse() {
        LivingEntity target = human.getTarget();
        return target != null && target.isAlive() && holdingBow();
    }

    @Override
    public boolean canContinueToUse() {
        // Keeps running while a path is still being followed after the target is lost, but never
        // once the bow is put away.
        return (canUse() || !human.getNavigation().isDone()) && holdingBow();
    }

    @Override
    public void start() {
        human.setAggressive(true);
    }

    @Override
    public void stop() {
        human.setAggressive(false);
        seeTime = 0;
        attackTime = -1;
        human.stopUsingItem();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = human.getTarget();
        if (target == null) return;
        boolean canSee = human.getSensing().hasLineOfSight(target);
        // Counts up while the target is in sight and down while it is hidden.
        if (canSee != seeTime > 0) seeTime = 0;
        // A flip in sight restarts the count from zero: a seeTime of 12 followed by a lost
        // sighting becomes -1, not 11.
        seeTime += canSee ? 1 : -1;

        // It halts only when in range and after 20 ticks of steady sight; otherwise it keeps
        // closing in.
        if (human.distanceToSqr(target) <= rangeSqr && seeTime >= DRAW_TICKS) {
            human.getNavigation().stop();
        } else {
            human.getNavigation().moveTo(target, speed);
        }
        human.getLookControl().setLookAt(target, 30.0F, 30.0F);

        if (human.isUsingItem()) {
            // After more than 60 ticks without sight, about three seconds, it drops the draw
            // without firing.
            if (!canSee && seeTime < -60) {
                human.stopUsingItem();
            } else if (canSee && human.getTicksUsingItem() >= DRAW_TICKS) {
                int drawn = human.getTicksUsingItem();
                human.stopUsingItem();
                // The power comes from the draw time; at 20 ticks it is the full power of 1.
                human.performRangedAttack(target, BowItem.getPowerForTime(drawn));
                attackTime = attackInterval;
            }
        } else if (--attackTime <= 0 && seeTime >= -60) {
            human.startUsingItem(ProjectileUtil.getWeaponHoldingHand(human, item -> item instanceof BowItem));
        }
    }
}
