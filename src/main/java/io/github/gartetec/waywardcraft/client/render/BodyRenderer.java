/*
 * Draws a body entity with its owner's skin. Each frame it chooses the wide or slim player model
 * from the skin's model type, then delegates to the living-entity renderer, which asks for the
 * texture through the same skin lookup. Armor and held-item layers are attached to this renderer,
 * so they follow whichever model was chosen for that frame.
 */
package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.waywardcraft.body.BodyEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** Draws the body with its owner's player model and skin. */
public class BodyRenderer extends LivingEntityRenderer<BodyEntity, BodyModel> {

    /**
     * The model handed to the superclass, kept so render can switch back to it after drawing a
     * slim body.
     */
    private final BodyModel wideModel;
    private final BodyModel slimModel;

    public BodyRenderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius.
        super(context, new BodyModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.wideModel = this.model;
        // Baked from the slim player layer so skins with the slim model type get narrow arms.
        this.slimModel = new BodyModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // Armor and held-item layers, as on a player.
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    /** The owner's skin from the tab list; falls back to the entity's game profile when there is no entry. */
    private PlayerSkin skinOf(BodyEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        // The tab list is only usable while connected and when the body records an owner;
        // otherwise the skin comes from the entity's own profile.
        if (mc.getConnection() != null && entity.getOwnerUuid() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(entity.getOwnerUuid());
            if (info != null) return info.getSkin();
        }
        return mc.getSkinManager().getInsecureSkin(entity.getGameProfile());
    }

    @Override
    public void render(BodyEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Must happen before super.render, which animates and draws whatever this.model holds at
        // that moment.
        this.model = skinOf(entity).model() == PlayerSkin.Model.SLIM ? this.slimModel : this.wideModel;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(BodyEntity entity) {
        // Uses the same lookup as render, so the texture and model type come from one skin.
        return skinOf(entity).texture();
    }

    @Override
    protected void scale(BodyEntity entity, PoseStack poseStack, float partialTick) {
        super.scale(entity, poseStack, partialTick);
        // Sitting lowers the body.
        if (entity.getPosture() == BodyEntity.Posture.SIT) {
            // Runs after the vanilla flip, where positive y points down, so this shifts the model
            // half a block lower.
            poseStack.translate(0.0f, 0.5f, 0.0f);
        }
    }

    /** Shows the custom name only while the body is under the crosshair. */
    @Override
    protected boolean shouldShowName(BodyEntity entity) {
        // All three checks must hold, so uncrosshaired or unnamed bodies show no name.
        return Minecraft.getInstance().hitResult != null
                && entity.hasCustomName()
                && this.entityRenderDispatcher.crosshairPickEntity == entity;
    }
}
