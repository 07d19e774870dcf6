/*
 * At the start of WebBlock.entityInside, cancels the call for living entities that MonsterUtil
 * counts as arachnes. This skips the vanilla web slowdown for them. Non-living entities and other
 * living entities run the vanilla logic unchanged. Arachnehood here comes from MonsterUtil.isKind,
 * while the collision-shape and climbing code asks ArachneWebs instead.
 */
package io.github.gartetec.waywardcraft.mixin;

import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Arachnes don't get caught in webs:
 * web blocks don't interfere with their movement.
 */
@Mixin(net.minecraft.world.level.block.WebBlock.class)
public abstract class WebBlockArachneMixin {

    @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$arachneWalksThrough(BlockState state, Level level, BlockPos pos,
                                                  Entity entity, CallbackInfo ci) {
        if (entity instanceof LivingEntity living
            && MonsterUtil.isKind(living, MonsterKind.ARACHNE)) {
            // Cancelling at HEAD means none of the vanilla entityInside body runs for this entity
            // and block on that tick.
            ci.cancel();
        }
    }
}
