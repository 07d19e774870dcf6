package io.github.gartetec.waywardcraft.morph.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.waywardcraft.client.ClientBodyParts;
import io.github.gartetec.waywardcraft.client.limb.LimbModels;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders the first-person arm of a player whose arm is removed, grafted,
 * or replaced by a mimic shape.
 */
public final class ShapeFirstPerson {

    private ShapeFirstPerson() {
    }

    /**
     * Renders the arm on {@code arm}'s side: nothing if the limb is removed,
     * the graft if one is attached, otherwise the shape's humanoid arm.
     *
     * @return {@code true} if the player's own arm must not be rendered
     */
    @SuppressWarnings("unchecked")
    public static boolean renderArm(PoseStack poseStack, MultiBufferSource buffer, int light,
                                    AbstractClientPlayer player, HumanoidArm arm) {
        BodyPart part = BodyPart.arm(arm);
        // A removed arm takes priority over a graft and the shape. Returning true hides the
        // player's own arm as well.
        if (ClientBodyParts.removed(player.getId(), part)) return true;
        LimbSource graft = ClientBodyParts.graft(player.getId(), part);
        if (graft != null) {
            LimbModels.renderPartAt(poseStack, buffer, light, OverlayTexture.NO_OVERLAY,
                    graft, part, PartPose.offset(arm == HumanoidArm.RIGHT ? -5.0F : 5.0F, 2.0F, 0.0F));
            return true;
        }
        LivingEntity shape = MimicShapeRenderHelper.shapeFor(player);
        // With no shape, false lets the player's normal arm render.
        if (shape == null) return false;

        EntityRenderer<?> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(shape);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> living) || !(living.getModel() instanceof HumanoidModel<?> model)) {
            // Non-humanoid shape has no such limb: render nothing, and still
            // hide the player's own arm.
            return true;
        }
        HumanoidModel<LivingEntity> humanoid = (HumanoidModel<LivingEntity>) model;
        ResourceLocation texture = ((EntityRenderer<LivingEntity>) renderer).getTextureLocation(shape);

        // This model instance belongs to the shape's renderer, so state from its last world render
        // would otherwise carry into the first-person arm. These fields are reset and setupAnim is
        // run with all-zero inputs.
        humanoid.attackTime = 0.0F;
        humanoid.crouching = false;
        humanoid.swimAmount = 0.0F;
        humanoid.setupAnim(shape, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

        ModelPart armPart = arm == HumanoidArm.RIGHT ? humanoid.rightArm : humanoid.leftArm;
        // The arm keeps the position setupAnim gave it, but its rotation is zeroed.
        still(armPart);
        armPart.render(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(texture)), light, OverlayTexture.NO_OVERLAY);

        // Player-like models carry a translucent sleeve layer over the arm.
        if (humanoid instanceof PlayerModel<?> playerModel) {
            ModelPart sleeve = arm == HumanoidArm.RIGHT ? playerModel.rightSleeve : playerModel.leftSleeve;
            still(sleeve);
            // Sleeves use a translucent render type, unlike the cutout arm.
            sleeve.render(poseStack, buffer.getBuffer(RenderType.entityTranslucent(texture)), light, OverlayTexture.NO_OVERLAY);
        }
        return true;
    }

    private static void still(ModelPart part) {
        part.xRot = 0.0F;
        part.yRot = 0.0F;
        part.zRot = 0.0F;
    }
}
