package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.gartetec.waywardcraft.astral.ClientAstralState;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Angel wings on players that {@link ClientAstralState} marks as revealed.
 *
 * <p>Added to both player skins by {@code WaywardClient}. Non-player hosts get the same wings from
 * {@link WingsWorldRenderer}, and players drawn as a mimic shape get them from
 * {@code PlayerRendererMimicMixin}; both share {@link #TEXTURE} and {@link #quad}.
 *
 * <p>The texture holds the pair as seen from behind: the left half (u 0 to 0.5) is wing side 0,
 * the right half (u 0.5 to 1) is side 1, and both wings meet at the centre line, where they join
 * the back. Each half is twice as tall as it is wide (for example 64x64 in total).
 */
public class AngelWingsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** The wing pair texture, drawn with {@link RenderType#entityTranslucent}. */
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "textures/entity/angel_wings.png");

    /**
     * The wings' tint and extent: the same dark shadow wings {@link WingsWorldRenderer} draws on
     * revealed hosts, so a revealed angel looks alike in every body.
     */
    private static final float RED = 0.06f, GREEN = 0.06f, BLUE = 0.08f, ALPHA = 0.72f;
    private static final float BOTTOM = 0.95f, TOP = -0.95f;
    /** How far behind the body's pivot the wings are set; the back of the torso is at 0.125. */
    private static final float BACK = 0.16f;

    public AngelWingsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (!ClientAstralState.isRevealed(player.getUUID()) || player.isInvisible()) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        float flap = WingsWorldRenderer.flap(player.tickCount, partialTick);

        pose.pushPose();
        // The layer runs in model space (already turned to the body and flipped), where y 0 is the
        // top of the torso, i.e. the shoulders, the same point WingsWorldRenderer moves to. Following
        // the body part keeps the wings on the back while crouching.
        getParentModel().body.translateAndRotate(pose);
        pose.translate(0.0f, 0.0f, BACK);
        for (int side = 0; side < 2; side++) {
            float sign = side == 0 ? -1f : 1f;
            pose.pushPose();
            // The same spread and tilt as WingsWorldRenderer.drawWings.
            pose.mulPose(Axis.YP.rotationDegrees(sign * -(30f + flap)));
            pose.mulPose(Axis.ZP.rotationDegrees(sign * -18f));
            quad(vc, pose.last(), side, sign, light, RED, GREEN, BLUE, ALPHA, BOTTOM, TOP);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * One wing as a single quad in the current pose, for {@link RenderType#entityTranslucent} (no
     * culling, so it shows from both sides).
     *
     * <p>The wing is rooted at x 0 and reaches out along x by {@code sign}, over the height from
     * {@code bottom} to {@code top} (in flipped model space a negative y is up). Its width is half
     * its height, the aspect of one texture half; {@code side} picks that half, whose centre-line
     * edge sits at the root.
     *
     * @param side   0 for the left texture half, 1 for the right
     * @param sign   -1 or +1: which way along x the wing reaches (mirrors the wing)
     * @param light  packed light
     * @param r      red tint, 0 to 1
     * @param g      green tint, 0 to 1
     * @param b      blue tint, 0 to 1
     * @param a      alpha, 0 to 1
     * @param bottom y of the wing's lower edge
     * @param top    y of the wing's upper edge
     */
    public static void quad(VertexConsumer vc, PoseStack.Pose pose, int side, float sign, int light,
                            float r, float g, float b, float a, float bottom, float top) {
        float tip = sign * Math.abs(bottom - top) * 0.5f;
        // u at the root is the centre line; at the tip, the outer edge of this side's half.
        float uRoot = 0.5f;
        float uTip = side == 0 ? 0.0f : 1.0f;
        // v 0 is the top of the texture.
        vertex(vc, pose, 0.0f, top, uRoot, 0.0f, light, r, g, b, a);
        vertex(vc, pose, 0.0f, bottom, uRoot, 1.0f, light, r, g, b, a);
        vertex(vc, pose, tip, bottom, uTip, 1.0f, light, r, g, b, a);
        vertex(vc, pose, tip, top, uTip, 0.0f, light, r, g, b, a);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v,
                               int light, float r, float g, float b, float a) {
        vc.addVertex(pose, x, y, 0.0f)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0f, 0.0f, 1.0f);
    }
}
