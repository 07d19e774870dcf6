/*
 * Lets ShapeFirstPerson take over first-person hand rendering for either arm. Both hooks pass the
 * same pose, buffer, light and player plus the arm side. Vanilla hand rendering is cancelled only
 * when renderArm returns true; on false, the vanilla arm is drawn as usual.
 */
package io.github.gartetec.waywardcraft.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.waywardcraft.morph.client.ShapeFirstPerson;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First-person arm swap — 攔 PlayerRenderer 的 renderRightHand / renderLeftHand，
 * 呼叫 {@link ShapeFirstPerson#renderArm}，回 true 就 cancel 原本的手臂渲染，否則走 vanilla。
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererShapeArmMixin {

    @Inject(method = "renderRightHand", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$shapeRightArm(PoseStack pose, MultiBufferSource buffer, int light,
                                            AbstractClientPlayer player, CallbackInfo ci) {
        if (ShapeFirstPerson.renderArm(pose, buffer, light, player, HumanoidArm.RIGHT)) ci.cancel();
    }

    /**
     * Mirrors the right-hand hook, with only the HumanoidArm constant differing, so a change to
     * one side should be made to both.
     */
    @Inject(method = "renderLeftHand", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$shapeLeftArm(PoseStack pose, MultiBufferSource buffer, int light,
                                            AbstractClientPlayer player, CallbackInfo ci) {
        if (ShapeFirstPerson.renderArm(pose, buffer, light, player, HumanoidArm.LEFT)) ci.cancel();
    }
}
