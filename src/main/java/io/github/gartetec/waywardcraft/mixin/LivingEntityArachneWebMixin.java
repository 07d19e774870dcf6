/*
 * Runs after LivingEntity.onClimbable and turns a false result into true when ArachneWebs.climbing
 * says the entity is climbing. The entity then gets vanilla ladder-style movement.
 */
package io.github.gartetec.waywardcraft.mixin;

import io.github.gartetec.waywardcraft.races.monster.ArachneWebs;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityArachneWebMixin {

    @Inject(method = "onClimbable", at = @At("RETURN"), cancellable = true)
    private void waywardcraft$climbWebs(CallbackInfoReturnable<Boolean> cir) {
        // A true vanilla result is kept as is; the web check is only consulted when vanilla says
        // no.
        if (cir.getReturnValueZ()) return;
        LivingEntity self = (LivingEntity)(Object)this;
        if (ArachneWebs.climbing(self)) cir.setReturnValue(true);
    }
}
