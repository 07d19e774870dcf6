/*
 * At the after-entities stage, this draws a pair of wings on each living non-player entity near
 * the local player whose UUID ClientAstralState reports as revealed. onRenderLevel interpolates
 * each entity's position and body yaw by the partial tick, makes the position relative to the
 * camera, and samples block and sky light at its block. It then calls drawWings, which places the
 * wings behind the body and leaves the vertices to AngelWingsLayer.quad. All wings share one
 * translucent render type, which is flushed once after the loop. flap and drawWings are public, so
 * other renderers can share the same pose and motion.
 */
package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.gartetec.waywardcraft.astral.ClientAstralState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws angel wings after entities on every non-player living entity within 48 blocks that
 * {@link ClientAstralState} marks as revealed.
 */
public final class WingsWorldRenderer {
    private WingsWorldRenderer() {}

    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so every stage except the one after entities returns
        // straight away.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.entityTranslucent(AngelWingsLayer.TEXTURE);
        // Set once any entity matches, so endBatch is only called when wing vertices were actually
        // written.
        boolean any = false;

        // The search area is the player's bounding box grown by 48 in every direction, so the
        // range is a box rather than a sphere.
        for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class,
                mc.player.getBoundingBox().inflate(48.0),
                le -> !(le instanceof Player) && ClientAstralState.isRevealed(le.getUUID()))) {
            any = true;
            VertexConsumer vc = buffers.getBuffer(type);
            // Lerping from the previous-tick position to the current one gives smooth motion
            // between ticks, and subtracting the camera position gives the camera-relative offset
            // this stage's pose stack expects.
            double x = net.minecraft.util.Mth.lerp(partialTick, e.xo, e.getX()) - cam.x;
            double y = net.minecraft.util.Mth.lerp(partialTick, e.yo, e.getY()) - cam.y;
            double z = net.minecraft.util.Mth.lerp(partialTick, e.zo, e.getZ()) - cam.z;
            float yaw = net.minecraft.util.Mth.rotLerp(partialTick, e.yBodyRotO, e.yBodyRot);
            float flap = flap(e.tickCount, partialTick);
            // Light comes from the block the entity stands in, so the wings brighten and darken
            // with their surroundings instead of glowing.
            int light = LightTexture.pack(mc.level.getBrightness(LightLayer.BLOCK, e.blockPosition()),
                    mc.level.getBrightness(LightLayer.SKY, e.blockPosition()));
            pose.pushPose();
            pose.translate(x, y, z);
            drawWings(pose, vc, yaw, e.getBbHeight(), flap, light);
            pose.popPose();
        }

        // Flushing here draws the wings during this stage instead of leaving them in the shared
        // buffer.
        if (any) buffers.endBatch(type);
    }

    /** Idle wing flap angle in degrees, driven by the tick count. */
    public static float flap(int tickCount, float partialTick) {
        // The sine has a period of about 2π / 0.09 ≈ 70 ticks and a swing of ±10 degrees; for
        // example, at tick 0 the angle is 0, and near tick 17.5 it is about 10.
        return (float) Math.sin((tickCount + partialTick) * 0.09f) * 10f;
    }

    public static void drawWings(PoseStack pose, VertexConsumer vc, float bodyYaw, float bbHeight, float flap, int light) {
        pose.pushPose();
        // Turning by 180 minus the body yaw aligns the wings with the body, and the negative scale
        // flips X and Y, so the next translate needs negative Y to go up; with bbHeight 1.8 the
        // wings sit 1.5 blocks up and 0.16 along Z.
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f - bodyYaw));
        pose.scale(-1f, -1f, 1f);
        pose.translate(0.0f, -bbHeight * 0.8333334f, 0.16f);

        for (int side = 0; side < 2; side++) {
            float sign = side == 0 ? -1f : 1f;
            pose.pushPose();
            // With flap at 10, side 0 turns +40 degrees and side 1 turns −40 degrees, so the wings
            // open and close symmetrically while the 18-degree tilt stays mirrored.
            pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(sign * -(30f + flap)));
            pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(sign * -18f));
            // One wing per side, mirrored by the sign.
            AngelWingsLayer.quad(vc, pose.last(), side, sign, light, 0.06f, 0.06f, 0.08f, 0.72f, 0.95f, -0.95f);
            pose.popPose();
        }
        pose.popPose();
    }
}
