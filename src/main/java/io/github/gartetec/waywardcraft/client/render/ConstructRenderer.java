/*
 * Draws a construct entity from its body's bound limb sources instead of the vanilla player mesh.
 * render hides every vanilla model part but still sets crouching and both arm poses, so that when
 * the base renderer poses the model, the Parts, armour and held-item layers all follow that pose.
 * Layers run in the order they are added: Parts draws the limbs and extras first, then armour,
 * then held items. The whole pose is shrunk to 15/16 scale.
 */
package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.waywardcraft.client.limb.LimbModels;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.flesh.BodyShape;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/** The construct's entity renderer: its body's bound parts decide which limbs draw, at 15/16 scale. */
public class ConstructRenderer extends LivingEntityRenderer<ConstructEntity, PlayerModel<ConstructEntity>> {

    public ConstructRenderer(EntityRendererProvider.Context context) {
        // Wide-armed player model baked from the standard player layer, with 0.5 as the shadow
        // radius; its parts are never drawn themselves, only read for their poses.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        // Added first so the limbs are drawn before the armour and held-item layers go over them.
        addLayer(new Parts(this));
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public void render(ConstructEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int light) {
        // The vanilla model parts stay hidden (the Parts layer draws the body);
        // the model still carries the poses (sneak, item use) that the layers follow
        model.setAllVisible(false);
        // Set on every call before super.render so setupAnim and the layers see this entity's
        // state, since one model is shared by every construct drawn.
        model.crouching = entity.isCrouching();
        // The main hand drives the right arm and the off hand drives the left.
        model.rightArmPose = armPose(entity, entity.getMainHandItem(), true);
        model.leftArmPose = armPose(entity, entity.getOffhandItem(), false);
        super.render(entity, entityYaw, partialTick, poseStack, buffer, light);
    }

    /**
     * Picks an arm pose for one hand. An empty stack gives EMPTY. While the entity is using an
     * item in this very hand, the pose follows the item's use animation, with ITEM for any other
     * animation. A charged crossbow that is held but not in use gives CROSSBOW_HOLD, and anything
     * else gives ITEM. For example, a bow being drawn in the off hand gives BOW_AND_ARROW for the
     * left arm.
     */
    private static HumanoidModel.ArmPose armPose(ConstructEntity e, ItemStack stack, boolean main) {
        if (stack.isEmpty()) return HumanoidModel.ArmPose.EMPTY;
        if (e.isUsingItem() && e.getUsedItemHand() == (main ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND)) {
            return switch (stack.getUseAnimation()) {
                case BLOCK -> HumanoidModel.ArmPose.BLOCK;
                case BOW -> HumanoidModel.ArmPose.BOW_AND_ARROW;
                case SPEAR -> HumanoidModel.ArmPose.THROW_SPEAR;
                case CROSSBOW -> HumanoidModel.ArmPose.CROSSBOW_CHARGE;
                case SPYGLASS -> HumanoidModel.ArmPose.SPYGLASS;
                case TOOT_HORN -> HumanoidModel.ArmPose.TOOT_HORN;
                case BRUSH -> HumanoidModel.ArmPose.BRUSH;
                default -> HumanoidModel.ArmPose.ITEM;
            };
        }
        if (stack.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(stack))
            return HumanoidModel.ArmPose.CROSSBOW_HOLD;
        return HumanoidModel.ArmPose.ITEM;
    }

    @Override
    protected void scale(ConstructEntity entity, PoseStack poseStack, float partialTick) {
        poseStack.scale(0.9375f, 0.9375f, 0.9375f); // 15/16 scale
    }

    @Override
    public ResourceLocation getTextureLocation(ConstructEntity entity) {
        // Every construct returns the same default player skin.
        return DefaultPlayerSkin.getDefaultTexture();
    }

    /** Part rendering: each bound source at its own slot, in the construct's frame. */
    private static class Parts extends RenderLayer<ConstructEntity, PlayerModel<ConstructEntity>> {
        Parts(RenderLayerParent<ConstructEntity, PlayerModel<ConstructEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int light, ConstructEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            var body = entity.body();
            // Overlay with no white flash, so it carries only the hurt tint from the entity's
            // state.
            int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);
            PlayerModel<ConstructEntity> model = getParentModel();
            // Slots with no bound source are skipped, so a construct missing a limb draws without
            // it; each present part is handed the matching model part.
            for (BodyPart part : RemainsBody.SLOTS) {
                LimbSource src = body.get(part);
                if (src != null)
                    LimbModels.renderPart(poseStack, buffer, light, overlay, src, part, LimbModels.part(model, part));
            }
            // Extra parts ride their anchor's pivot (the torso when the anchor is missing),
            // offset in pixels and turned by their own rotation
            for (BodyShape.Extra extra : entity.shape().extras()) {
                BodyPart anchor = body.has(extra.anchor()) ? extra.anchor() : BodyPart.TORSO;
                ModelPart at = LimbModels.part(model, anchor);
                // Pushed and popped for each extra, so one extra's anchor transform and offset
                // never carry over to the next.
                poseStack.pushPose();
                at.translateAndRotate(poseStack);
                // Offsets are in pixels, 16 to a block: an offset of (8, 0, -4) moves 0.5, 0 and
                // -0.25 blocks.
                poseStack.translate(extra.offset().x / 16.0f, extra.offset().y / 16.0f, extra.offset().z / 16.0f);
                poseStack.mulPose(extra.turn());
                LimbModels.renderPart(poseStack, buffer, light, overlay,
                        extra.source(), extra.part(), null, extra.noseless());
                poseStack.popPose();
            }
        }
    }
}
