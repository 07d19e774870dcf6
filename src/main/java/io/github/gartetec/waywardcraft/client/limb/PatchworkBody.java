package io.github.gartetec.waywardcraft.client.limb;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Renders a {@link RemainsBody} over the default player rig per slot. Reuses
 * {@link LimbModels#renderPart} / {@link LimbModels#part}; slots with no source
 * are skipped.
 */
public final class PatchworkBody {
    private PatchworkBody() {}

    @Nullable private static PlayerModel<LivingEntity> rest;

    /**
     * Baked once on first use and then reused for every mannequin. No setupAnim is run on it here,
     * so each part keeps the default rig pose.
     */
    private static PlayerModel<LivingEntity> rest() {
        if (rest == null) {
            ModelPart root = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER);
            rest = new PlayerModel<>(root, false);
        }
        return rest;
    }

    /** A gentle highlight tint for the part under the cursor. */
    public static final int HIGHLIGHT = OverlayTexture.pack(OverlayTexture.u(0.35f), 10);

    /** Emit the mannequin. Caller is responsible for orienting the stack. */
    public static void render(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay,
                              RemainsBody body, @Nullable BodyPart hovered) {
        // Only the rest model's part positions are read here. They serve as anchors for each slot.
        PlayerModel<LivingEntity> pose = rest();
        for (BodyPart part : RemainsBody.SLOTS) {
            LimbSource src = body.get(part);
            if (src == null) continue;
            ModelPart anchor = LimbModels.part(pose, part);
            // A null hovered matches no slot, so nothing is highlighted. The hovered part drops
            // the caller's overlay in favor of HIGHLIGHT.
            LimbModels.renderPart(poseStack, buffer, light, part == hovered ? HIGHLIGHT : overlay, src, part, anchor);
        }
    }

    /**
     * Orient the mannequin standing upright: flips the player-rig model, which is
     * authored upside down, and lifts it onto its feet.
     */
    public static void standing(PoseStack poseStack) {
        // Both the x and y axes are negated, which turns the model around as well as flipping it
        // upright.
        poseStack.scale(-1f, -1f, 1f);
        // This runs after the flip, so the negative y moves the model up about 1.5 blocks in world
        // terms.
        poseStack.translate(0, -1.501f, 0);
    }
}
