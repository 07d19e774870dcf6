/*
 * Draws a player as their mimic shape entity, using that entity's renderer, and hides the legs for
 * legless looks. The render hook works through its cases in order: bodyless non-spectators draw
 * nothing. No shape, or spectator mode, falls to vanilla. One's own first-person view draws
 * nothing. Players invisible to the viewer fall to vanilla. Otherwise the shape is drawn, posed
 * from the player model, with wings when revealed, and vanilla render is cancelled.
 */
package io.github.gartetec.waywardcraft.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.gartetec.waywardcraft.astral.ClientAstralState;
import io.github.gartetec.waywardcraft.client.render.AngelWingsLayer;
import io.github.gartetec.waywardcraft.client.render.MonsterLooks;
import io.github.gartetec.waywardcraft.client.render.WingsWorldRenderer;
import io.github.gartetec.waywardcraft.morph.client.MimicShapeRenderHelper;
import io.github.gartetec.waywardcraft.morph.client.ShapePose;
import io.github.gartetec.waywardcraft.possession.BodylessHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 擬魔身形投影：玩家有對應身形（{@link MimicShapeRenderHelper#shapeFor}）時，改用身形實體的
 * entity renderer 畫在原玩家位置，並取消原本的 PlayerRenderer.render。
 *
 * <p>沒對應身形的狀態回 null → 不投影、走正常 PlayerRenderer。無本體（bodyless）的玩家整個不畫。
 */
@Mixin(value = PlayerRenderer.class, priority = 1100)
public abstract class PlayerRendererMimicMixin {

    /**
     * Shadowed so the shape path can run vanilla model setup itself. That call also fires the
     * bansheeLegs hook at its tail, before the player model's pose is copied onto the shape.
     */
    @Shadow
    private void setModelProperties(AbstractClientPlayer p) {}

    /**
     * 無腿外觀：把 PlayerModel 的雙腿與褲管藏起（{@code ModelPart.visible=false}）。
     */
    @Inject(method = "setModelProperties", at = @At("TAIL"))
    private void waywardcraft$bansheeLegs(AbstractClientPlayer p, CallbackInfo ci) {
        if (!MonsterLooks.isLegless(p)) return;
        PlayerModel<AbstractClientPlayer> m = ((PlayerRenderer) (Object) this).getModel();
        m.leftLeg.visible = false;
        m.rightLeg.visible = false;
        m.leftPants.visible = false;
        m.rightPants.visible = false;
    }

    @Inject(method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true)
    private void waywardcraft$renderMimicShape(AbstractClientPlayer p, float entityYaw, float partialTick,
                                               PoseStack pose, MultiBufferSource buffer, int light, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Bodyless outranks everything, even a shape. Spectators are exempt, so they still take
        // the normal path.
        if (!p.isSpectator() && BodylessHelper.isBodylessOnClient(p)) {
            // 無本體（bodyless）最優先：整個不畫。
            ci.cancel();
            return;
        }
        LivingEntity shape = MimicShapeRenderHelper.shapeFor(p);
        if (shape == null || p.isSpectator()) return;        // 非身形 / 旁觀者 → 不插手

        // 自視第一人稱：不畫自己。
        if (p == mc.player && mc.options.getCameraType().isFirstPerson()
                && mc.getCameraEntity() == p) {
            ci.cancel();
            return;
        }

        // 對本地玩家不可見的其他玩家 → 交回原 PlayerRenderer 處理。
        if (mc.player != null && p.isInvisibleTo(mc.player) && p != mc.player) {
            return;
        }

        // Order matters: sync the shape, pick its renderer, then beginRender. The outer finally
        // calls endRender to pair with beginRender even if rendering throws.
        MimicShapeRenderHelper.syncShapeForRender(p, shape);
        EntityRenderer<LivingEntity> renderer = mc.getEntityRenderDispatcher().getRenderer(shape);
        MimicShapeRenderHelper.beginRender(p, shape);
        try {
            setModelProperties(p);

            // 把玩家 PlayerModel 的姿勢套到身形上，render 完 ShapePose.end() 還原。
            PlayerModel<AbstractClientPlayer> playerModel = ((PlayerRenderer) (Object) this).getModel();
            // posed starts false, so ShapePose.end runs only when begin reported that it applied a
            // pose, including when begin itself throws.
            boolean posed = false;
            try {
                posed = ShapePose.begin(p, shape, playerModel, partialTick);
                renderer.render(shape, entityYaw, partialTick, pose, buffer, light);
            } finally {
                if (posed) ShapePose.end();
            }
        } finally {
            MimicShapeRenderHelper.endRender();
        }
        // 揭露後在原玩家位置畫翅膀。
        if (ClientAstralState.isRevealed(p.getUUID())) {
            VertexConsumer wv = buffer.getBuffer(RenderType
                    .entityTranslucent(AngelWingsLayer.TEXTURE));
            // rotLerp interpolates on the short way round the circle. For example, from 350 to 10
            // at partialTick 0.5 it gives 360, not 180, so the wings do not spin at the wrap.
            float bodyYaw = Mth.rotLerp(partialTick, p.yBodyRotO, p.yBodyRot);
            // The wing anchor follows the shape's own size: a shape 1.8 tall puts the wings at
            // 1.2.
            WingsWorldRenderer.drawWings(pose, wv, bodyYaw,
                    shape.getBbHeight() - 0.6f,
                    WingsWorldRenderer.flap(p.tickCount, partialTick), light);
        }
        // Every path reaching this line has already drawn the shape, so cancelling keeps vanilla
        // from drawing the player model on top.
        ci.cancel();
    }

}
