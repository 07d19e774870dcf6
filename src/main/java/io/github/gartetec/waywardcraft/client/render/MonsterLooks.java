/*
 * Decides from an entity's monster kind how renderers alter its look, and supplies a render layer
 * for one of those changes. The two predicates check the kind through MonsterUtil.isKind.
 * TattooLayer asks isTattooed on every frame and, when it holds, draws the parent humanoid model a
 * second time in its current pose with the tattoo texture on top.
 */
package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.races.monster.ability.CamouflageAbility;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared bits of a monster's appearance, used by renderers.
 */
public final class MonsterLooks {
    /**
     * Only static members and the nested layer class are used, so no instance is ever created.
     */
    private MonsterLooks() {}

    /**
     * The banshee is drawn without legs, unless her camouflage is active.
     */
    public static boolean isLegless(LivingEntity entity) {
        // Both conditions must hold, so a banshee with active camouflage keeps her legs.
        return MonsterUtil.isKind(entity, MonsterKind.BANSHEE)
                && !CamouflageAbility.active(entity);
    }

    /**
     * The Djinn gets a tattoo layer over its model.
     */
    public static boolean isTattooed(LivingEntity entity) {
        return MonsterUtil.isKind(entity, MonsterKind.DJINN);
    }

    /**
     * The texture is looked up under the waywardcraft namespace and drawn with a translucent
     * render type, so its transparent parts leave the base skin visible.
     */
    public static final ResourceLocation DJINN_TATTOOS = ResourceLocation.fromNamespaceAndPath(
            "waywardcraft", "textures/entity/djinn_tattoos.png");

    /** Draws Djinn tattoos over the normal player model; skipped while the entity is invisible. */
    public static class TattooLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
        public TattooLayer(RenderLayerParent<T, M> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                float netHeadYaw, float headPitch) {
            // The invisibility check comes first, so an invisible Djinn shows no floating tattoos.
            if (entity.isInvisible() || !MonsterLooks.isTattooed(entity)) return;
            VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(DJINN_TATTOOS));
            // The same model geometry is rendered again with the tattoo texture, and the overlay
            // coordinates come from the entity with no white flash, so the tattoos pick up the
            // same hurt tint as the body.
            getParentModel().renderToBuffer(poseStack, consumer, packedLight,
                    LivingEntityRenderer.getOverlayCoords(entity, 0.0F));
        }
    }

}
