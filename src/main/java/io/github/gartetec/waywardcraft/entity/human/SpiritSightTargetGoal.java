/*
 * Lets a mob's nearest-target search also pick invisible entities, by switching off the
 * invisibility check in the standard nearest-attackable-target goal's conditions.
 */
package io.github.gartetec.waywardcraft.entity.human;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;

/** Target seeking that includes invisible targets — Spirit Sight sees them. */
public class SpiritSightTargetGoal<T extends LivingEntity> extends NearestAttackableTargetGoal<T> {
    public SpiritSightTargetGoal(Mob mob, Class<T> cls, int interval, boolean mustSee, boolean mustReach,
            Predicate<LivingEntity> pred) {
        super(mob, cls, interval, mustSee, mustReach, pred);
        // This runs after super, so it reworks the conditions the parent built from these
        // arguments; without it, invisible candidates are skipped.
        this.targetConditions = this.targetConditions.ignoreInvisibilityTesting();
    }
}
