/*
 * Renders hell hounds with the vanilla wolf model, their own texture at 1.35 times size,
 * full-bright eyes from an EyesLayer, no shadow and no name tag. shouldRender gates every hound on
 * canSee, so the local player sees them only while spectating or while holding astral perception.
 */
package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.waywardcraft.races.ghost.ability.AstralPerceptionAbility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.WolfModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WolfRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Wolf;

/** Hell hounds render as wolves with glowing eyes: invisible without astral perception. */
public class HellHoundRenderer extends WolfRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "waywardcraft", "textures/entity/hell_hound.png");
    private static final RenderType EYES = RenderType.eyes(ResourceLocation.fromNamespaceAndPath(
            "waywardcraft", "textures/entity/hell_hound_eyes.png"));

    public HellHoundRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow, so nothing on the ground shows where an unseen hound stands.
        this.shadowRadius = 0.0f;
        this.addLayer(new EyesLayer<Wolf, WolfModel<Wolf>>(this) {
            @Override
            public RenderType renderType() {
                // The eyes render type draws this texture at full brightness whatever the light
                // level.
                return EYES;
            }
        });
    }

    /** spectators always see the hounds; everyone else needs astral perception */
    public static boolean canSee() {
        // With no local player yet, nothing is seen.
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null
                && (player.isSpectator() || AstralPerceptionAbility.has(player));
    }

    @Override
    public boolean shouldRender(Wolf entity, Frustum camera, double camX, double camY, double camZ) {
        // canSee is checked first, so the frustum test runs only for viewers who may see hounds.
        return canSee() && super.shouldRender(entity, camera, camX, camY, camZ);
    }

    @Override
    public ResourceLocation getTextureLocation(Wolf entity) {
        return TEXTURE;
    }

    /** 35% larger than a wolf */
    @Override
    protected void scale(Wolf entity, PoseStack poseStack, float partialTick) {
        poseStack.scale(1.35f, 1.35f, 1.35f);
    }

    @Override
    protected boolean shouldShowName(Wolf entity) {
        return false;
    }
}
