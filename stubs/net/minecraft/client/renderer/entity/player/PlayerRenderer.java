// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer: only what WaywardCraft uses.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/** The player renderer (wide or slim arms); skin from the player's PlayerInfo. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
        // Only the held-item layer is added, while Minecraft also adds armour, cape, elytra,
        // parrot and other layers.
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public void render(AbstractClientPlayer entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        setModelProperties(entity);
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private void setModelProperties(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> m = getModel();
        if (player.isSpectator()) {
            m.setAllVisible(false);
            m.head.visible = true;
            m.hat.visible = true;
        } else {
            m.setAllVisible(true);
            m.crouching = player.isCrouching();
            // The main hand always takes the right arm and any item gives ITEM, while Minecraft
            // swaps arms for left-handed players, chooses bow, crossbow and other poses, and hides
            // the skin parts a player turned off.
            m.rightArmPose = player.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
            m.leftArmPose = player.getOffhandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        }
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer entity) {
        return entity.getSkin().texture();
    }

    public void renderRightHand(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player) {
        setModelProperties(player);
        getModel().rightArm.render(poseStack, buffer.getBuffer(getModel().renderType(getTextureLocation(player))), packedLight, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
    }

    public void renderLeftHand(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player) {
        setModelProperties(player);
        getModel().leftArm.render(poseStack, buffer.getBuffer(getModel().renderType(getTextureLocation(player))), packedLight, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
    }
}
