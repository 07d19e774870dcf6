package io.github.gartetec.waywardcraft.mixin;

import io.github.gartetec.waywardcraft.morph.ShapeTraits;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wall-climbing shapes (spiders) get the vanilla climb when pressed against a
 * wall. Player-scoped and shape-scoped, so it can't leak anywhere else.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityShapeClimbMixin {

    /**
     * This only turns false into true. It applies to non-spectator players pressed against a wall
     * whose bound shape climbs. With no shape bound, the vanilla result stands.
     */
    @Inject(method = "onClimbable", at = @At("RETURN"), cancellable = true)
    private void waywardcraft$spiderClimb(CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) return;
        if (!((Object) this instanceof Player player)) return;
        if (!player.horizontalCollision || player.isSpectator()) return;
        LivingEntity shape = ShapeTraits.shapeOf(player);
        if (shape != null && ShapeTraits.climbs(shape)) cir.setReturnValue(true);
    }
}
