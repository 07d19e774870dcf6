/*
 * Renders human NPCs with a player model. It swaps between wide and slim arm models per entity and
 * picks one of 44 numbered skins for each arm shape, or the werewolf skin for a monster in wolf
 * form. Armour, demon-eye and tattoo layers sit on top; they read the renderer's current model, so
 * they follow the swap made in render. Leg visibility is reset on each call from
 * MonsterLooks.isLegless.
 */
package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/** Humans render as their assigned variant skin; the slim flag picks the arm shape. */
public class HumanNpcRenderer extends HumanoidMobRenderer<HumanEntity, PlayerModel<HumanEntity>> {
    private static final ResourceLocation[] WIDE = new ResourceLocation[44];
    private static final ResourceLocation[] SLIM = new ResourceLocation[44];
    private static final ResourceLocation WOLF_FORM;

    static {
        // Builds textures wide_0 to wide_43 and slim_0 to slim_43, indexed by variant.
        for (int i = 0; i < 44; i++) {
            WIDE[i] = ResourceLocation.fromNamespaceAndPath("waywardcraft", "textures/entity/human/wide/wide_" + i + ".png");
            SLIM[i] = ResourceLocation.fromNamespaceAndPath("waywardcraft", "textures/entity/human/slim/slim_" + i + ".png");
        }
        WOLF_FORM = ResourceLocation.fromNamespaceAndPath("waywardcraft", "textures/skins/werewolf.png");
    }

    private final PlayerModel<HumanEntity> wideModel;
    private final PlayerModel<HumanEntity> slimModel;

    public HumanNpcRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        // The model handed to the base class is kept as the wide one, so render can switch back to
        // it.
        this.wideModel = this.model;
        this.slimModel = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
        this.addLayer(new DemonEyesLayer<>(this));
        this.addLayer(new MonsterLooks.TattooLayer<>(this));
    }

    @Override
    public void render(HumanEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // skin overlay layers always show
        this.model = entity.isSlim() ? slimModel : wideModel;
        this.model.hat.visible = true;
        this.model.jacket.visible = true;
        this.model.leftSleeve.visible = true;
        this.model.rightSleeve.visible = true;
        // legless humans hide both legs and their overlays
        boolean legs = !MonsterLooks.isLegless(entity);
        this.model.leftPants.visible = legs;
        this.model.rightPants.visible = legs;
        this.model.leftLeg.visible = legs;
        this.model.rightLeg.visible = legs;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(HumanEntity entity) {
        // monsters in wolf form wear the werewolf skin
        boolean wolfForm = RaceAPI.getRaceFrom(entity)
                .getRace().map(i -> i.getRace() instanceof MonsterRace m && m.isWolfForm(i)).orElse(false);
        if (wolfForm) return WOLF_FORM;
        return texture(entity.getVariant(), entity.isSlim());
    }

    public static ResourceLocation texture(int variant, boolean slim) {
        // floorMod wraps any int into 0 to 43, negatives included: variant 45 gives 1 and variant
        // -1 gives 43.
        int v = Math.floorMod(variant, 44);
        return slim ? SLIM[v] : WIDE[v];
    }
}
