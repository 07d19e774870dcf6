/*
 * Draws a demon's eye texture over its humanoid parent model, choosing the texture from the
 * wearer's race. eyesFor reads the race through RaceAPI and maps it to one of three textures, or
 * to null for anyone who is not a demon. render calls it on each call and skips drawing when it
 * gets null or when the entity is invisible. The eyes reuse the parent model's current pose and
 * the scene light.
 */
package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Eyes for any demon: the black demon eyes texture, or the red variant for
 * crossroads demons and the white one for white-eyed demons, drawn over the
 * model. Skipped for invisible wearers.
 */
public class DemonEyesLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation BLACK = ResourceLocation.fromNamespaceAndPath(
            "waywardcraft", "textures/entity/demon_eyes.png");
    private static final ResourceLocation RED = ResourceLocation.fromNamespaceAndPath(
            "waywardcraft", "textures/entity/crossroads_eyes.png");
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "waywardcraft", "textures/entity/white_eyes.png");

    public DemonEyesLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /** the eyes texture for this wearer, null when they are not a demon */
    @Nullable
    public static ResourceLocation eyesFor(LivingEntity entity) {
        // An entity with no race instance yields null here, and that null is what gets passed to
        // RaceUtil.isDemonRace.
        SupernaturalRace race = RaceAPI.getRaceFrom(entity)
                .getRace()
                .map(SupernaturalRaceInstance::getRace)
                .orElse(null);
        if (!RaceUtil.isDemonRace(race)) return null;
        // Specific demon races are matched by identity against the registered entries; any other
        // demon race falls back to the black eyes.
        if (race == WaywardRaces.CROSSROADS_DEMON.get()) return RED;
        if (race == WaywardRaces.WHITE_EYES_DEMON.get()) return WHITE;
        return BLACK;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.isInvisible()) return;
        ResourceLocation eyes = eyesFor(entity);
        if (eyes == null) return;
        // Cutout without back-face culling, drawn with the same packed light as the body, so the
        // eyes are lit like the skin rather than glowing.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(eyes));
        this.getParentModel().renderToBuffer(poseStack, consumer, packedLight,
                LivingEntityRenderer.getOverlayCoords(entity, 0.0f));
    }
}
