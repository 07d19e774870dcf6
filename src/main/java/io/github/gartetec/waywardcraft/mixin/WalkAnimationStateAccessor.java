/*
 * Mixin fills in these setters for WalkAnimationState. Callers cast an instance to this interface
 * to overwrite the limb-swing position and the current and previous speed.
 */
package io.github.gartetec.waywardcraft.mixin;

import net.minecraft.world.entity.WalkAnimationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Write access to the private fields of {@link net.minecraft.world.entity.WalkAnimationState}. */
@Mixin(WalkAnimationState.class)
public interface WalkAnimationStateAccessor {
    @Accessor("position") void waywardcraft$setPosition(float v);
    @Accessor("speedOld") void waywardcraft$setSpeedOld(float v);
    @Accessor("speed") void waywardcraft$setSpeed(float v);
}
