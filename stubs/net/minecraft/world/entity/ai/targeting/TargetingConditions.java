// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();
    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    private boolean testInvisible = true;
    @Nullable private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }

    public TargetingConditions copy() {
        TargetingConditions c = new TargetingConditions(isCombat);
        c.range = range;
        c.checkLineOfSight = checkLineOfSight;
        c.testInvisible = testInvisible;
        c.selector = selector;
        return c;
    }

    /**
     * Minecraft's builders change and return this object; these copy, so a caller must use the
     * returned value.
     */
    public TargetingConditions range(double range) {
        TargetingConditions c = copy();
        c.range = range;
        return c;
    }

    public TargetingConditions ignoreLineOfSight() {
        TargetingConditions c = copy();
        c.checkLineOfSight = false;
        return c;
    }

    public TargetingConditions ignoreInvisibilityTesting() {
        TargetingConditions c = copy();
        c.testInvisible = false;
        return c;
    }

    public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) {
        TargetingConditions c = copy();
        c.selector = selector;
        return c;
    }

    /**
     * Minecraft also checks canAttackType and peaceful difficulty for a null tester, and scales
     * range by getVisibilityPercent rather than a fixed 0.07 for invisibility.
     */
    public boolean test(@Nullable LivingEntity tester, LivingEntity target) {
        if (tester == target) return false;
        if (!target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (tester == null) return !isCombat || target.canBeSeenAsEnemy();
        if (isCombat && (!tester.canAttack(target) || tester.isAlliedTo(target))) return false;
        if (range > 0.0) {
            double visibility = testInvisible && target.isInvisible() ? 0.07 : 1.0;
            double max = Math.max(range * visibility, 2.0);
            if (tester.distanceToSqr(target.getX(), target.getY(), target.getZ()) > max * max) return false;
        }
        if (checkLineOfSight && tester instanceof Mob mob && !mob.getSensing().hasLineOfSight(target)) return false;
        return true;
    }
}
