// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import org.jetbrains.annotations.Nullable;

/** Posted when a mob is about to change its target; cancelling keeps the old one. */
public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    @Nullable
    private final LivingEntity originalTarget;
    @Nullable
    private LivingEntity newTarget;
    private final LivingTargetType targetType;

    public LivingChangeTargetEvent(LivingEntity entity, @Nullable LivingEntity originalTarget, LivingTargetType targetType) {
        super(entity);
        this.originalTarget = originalTarget;
        this.newTarget = originalTarget;
        this.targetType = targetType;
    }

    /** How the target is being set: by the mob's own target field, or by its brain behaviours. */
    public enum LivingTargetType {
        MOB_TARGET,
        BEHAVIOR_TARGET
    }

    public LivingTargetType getTargetType() {
        return targetType;
    }

    @Nullable
    public LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }

    public void setNewAboutToBeSetTarget(@Nullable LivingEntity target) {
        this.newTarget = target;
    }

    @Nullable
    public LivingEntity getOriginalAboutToBeSetTarget() {
        return originalTarget;
    }
}
