/*
 * Runs a four-state cycle for a crossbow-holding human. UNCHARGED starts winding on sight.
 * CHARGING releases once the crossbow's charge duration is reached. CHARGED waits 20 to 39 ticks.
 * READY fires at the next tick of sight and returns to UNCHARGED. Each tick also updates seeTime,
 * then stops when in range after five ticks of sight, or otherwise moves toward the target: at
 * full speed while unloaded and at half speed while winding or loaded. stop clears the target,
 * cancels any winding and returns to UNCHARGED.
 */
package io.github.gartetec.waywardcraft.entity.human;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.CrossbowItem;

/**
 * A human with a crossbow closes to range, winds the crossbow while it sees its target, waits a
 * moment with it loaded, and fires when it has a clear shot.
 */
public class HumanCrossbowGoal extends Goal {
    /**
     * CHARGED and READY both hold a loaded crossbow; CHARGED only waits out delay.
     */
    private enum State { UNCHARGED, CHARGING, CHARGED, READY }

    private final HumanEntity human;
    private final double speed;
    private final float rangeSqr;
    private State state = State.UNCHARGED;
    private int seeTime;
    /**
     * Ticks left in CHARGED, set when winding finishes.
     */
    private int delay;

    public HumanCrossbowGoal(HumanEntity human, double speed, float range) {
        this.human = human;
        this.speed = speed;
        this.rangeSqr = range * range;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean holdingCrossbow() {
        return human.isHolding(stack -> stack.getItem() instanceof CrossbowItem);
    }

    @Override
    public boolean canUse() {
        LivingEntity target = human.getTarget();
        return target != null && target.isAlive() && holdingCrossbow();
    }

    @Override
    public boolean canContinueToUse() {
        return (canUse() || !human.getNavigation().isDone()) && holdingCrossbow();
    }

    @Override
    public void start() {
        human.setAggressive(true);
    }

    @Override
    public void stop() {
        human.setAggressive(false);
        // Clearing the target means canUse fails until something sets a new one.
        human.setTarget(null);
        seeTime = 0;
        // Only a human still winding has the item in use, and its charging flag is cleared along
        // with it.
        if (human.isUsingItem()) {
            human.stopUsingItem();
            human.setChargingCrossbow(false);
        }
        state = State.UNCHARGED;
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
        // A flip in sight restarts the count from zero, so it counts up in sight and down out of
        // it.
        if (canSee != seeTime > 0) seeTime = 0;
        seeTime += canSee ? 1 : -1;

        // Five ticks of steady sight within range are enough to stop.
        boolean close = human.distanceToSqr(target) <= rangeSqr && seeTime >= 5;
        if (close) human.getNavigation().stop();
        else human.getNavigation().moveTo(target, state == State.UNCHARGED ? speed : speed * 0.5);
        human.getLookControl().setLookAt(target, 30.0F, 30.0F);

        InteractionHand hand = ProjectileUtil.getWeaponHoldingHand(human, item -> item instanceof CrossbowItem);
        switch (state) {
            case UNCHARGED -> {
                if (canSee) {
                    human.startUsingItem(hand);
                    human.setChargingCrossbow(true);
                    state = State.CHARGING;
                }
            }
            case CHARGING -> {
                // If something else ended the use, the winding is lost and it starts over.
                if (!human.isUsingItem()) {
                    state = State.UNCHARGED;
                } else if (human.getTicksUsingItem() >= CrossbowItem.getChargeDuration(human.getUseItem(), human)) {
                    // Releasing the use lets the crossbow's own release step load it, as a
                    // player's release would.
                    human.releaseUsingItem();
                    human.setChargingCrossbow(false);
                    // delay is 20 to 39 ticks; a roll of 7 gives 27 ticks before READY.
                    delay = 20 + human.getRandom().nextInt(20);
                    state = State.CHARGED;
                }
            }
            case CHARGED -> {
                if (--delay <= 0) state = State.READY;
            }
            case READY -> {
                // A loaded crossbow stays in READY for as long as the target is out of sight.
                if (canSee) {
                    // A fixed power of 1 is passed, and the next shot needs a fresh winding.
                    human.performRangedAttack(target, 1.0F);
                    state = State.UNCHARGED;
                }
            }
        }
    }
}
