/*
 * Draws a tinted, translucent second copy of the player model over the player. It checks three
 * cases in order (ghost, bodyless soul, astral projection) and draws only the first one that
 * matches. Each branch chooses a packed ARGB color, a light value and a translucent render type
 * built from the entity's own skin, then renders the parent model into that buffer again. Whether
 * invisible ghosts, souls and projections appear depends on whether the local viewing player can
 * perceive astral beings, so the same entity can be drawn for one client and not for another.
 */
package io.github.gartetec.waywardcraft.races.ghost.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.astral.WaywardAstral;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Player;

/**
 * Custom render layer for Ghost players.
 * Renders a translucent ghostly overlay using the player's own skin.
 */
public class GhostRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public GhostRenderLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       AbstractClientPlayer entity, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Perception checks use the viewer, not the rendered entity; with no local player nothing
        // is drawn at all.
        Player localPlayer = Minecraft.getInstance().player;
        if (localPlayer == null) return;

        if (GhostUtil.isGhost(entity)) {
            boolean materialized = GhostUtil.isMaterialized(entity);
            boolean hasBody = !entity.isInvisible();

            // An invisible ghost is only drawn for viewers who can perceive astral beings.
            if (!hasBody && !AstralAPI.canPerceive(localPlayer)) return;

            // Whether Phasing is toggled on right now; it lowers the alpha further.
            boolean isPhasing = AbilityAPI.getAbilitiesFrom(entity)
                    .getAbility(WaywardAbilities.PHASING.get())
                    .map(SupernaturalAbilityInstance::isToggled)
                    .orElse(false);

            // Visible and materialized gives 0.7, visible but not materialized gives 1.0,
            // invisible while phasing gives 0.15, and invisible otherwise gives 0.35.
            float alpha;
            if (hasBody) {
                alpha = materialized ? 0.7f : 1.0f;
            } else {
                alpha = isPhasing ? 0.15f : 0.35f;
            }

            // Ethereal blue-white tint.
            int r = 200, g = 230, b = 255;
            // Packs ARGB with the alpha byte on top: for alpha 0.35, (int)(0.35 * 255) = 89 =
            // 0x59, giving 0x59C8E6FF; alpha 1.0 gives 255, which sets the sign bit, but the bit
            // pattern is still the intended color.
            int color = ((int)(alpha * 255) << 24) | (r << 16) | (g << 8) | b;
            VertexConsumer consumer = bufferSource.getBuffer(
                    RenderType.entityTranslucent(entity.getSkin().texture()));
            this.getParentModel().renderToBuffer(poseStack, consumer, packedLight,
                    OverlayTexture.NO_OVERLAY, color);
            // Returning here means a ghost never also gets the soul or projection shell below.
            return;
        }

        // ── Bodyless soul: shell visible only to perceiving players. ──
        if (WaywardAstral.isBodylessSoul(entity)) {
            if (!AstralAPI.canPerceive(localPlayer)) return;
            SupernaturalRace soulRace = RaceAPI.getRaceFrom(entity)
                    .getRace().map(SupernaturalRaceInstance::getRace).orElse(null);
            boolean isDemon = RaceUtil.isDemonRace(soulRace);
            // Demon shells get a dark crimson tint with normal lighting; other shells
            // get a full-bright emissive aura.
            int fullBright = 15 << 4 | 15 << 20;
            // fullBright is 15 << 4 | 15 << 20 = 0xF000F0, the packed maximum for both block and
            // sky light; demon shells keep the real packedLight so they darken with their
            // surroundings.
            int bright = isDemon ? packedLight : fullBright;
            // The top byte is alpha: 0x8C (140 of 255) for demon shells and 0x99 (153 of 255) for
            // all other shells.
            int shellColor = isDemon ? 0x8C2A0A14 : 0x99FFF2C8;
            var consumer = bufferSource.getBuffer(isDemon
                    ? RenderType.entityTranslucent(entity.getSkin().texture())
                    : RenderType.entityTranslucentEmissive(entity.getSkin().texture()));
            this.getParentModel().renderToBuffer(poseStack, consumer, bright,
                    OverlayTexture.NO_OVERLAY, shellColor);
            return;
        }

        // ── Astral projection: perceivable by AstralAPI-enabled races. ──
        if (WaywardAstral.isProjecting(entity)) {
            // Only perceiving players see the projection; the projecting player
            // always sees their own.
            if (!AstralAPI.canPerceive(localPlayer) && entity != localPlayer) return;
            // The same full-bright packed light as the soul shell, so the projection is not shaded
            // by its surroundings.
            int brightness = 15 << 4 | 15 << 20;
            // Alpha 0x80 is 128 of 255, so the projection is drawn at roughly half opacity.
            int shellColor = 0x80E8F4FF;
            var consumer = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(
                    entity.getSkin().texture()));
            this.getParentModel().renderToBuffer(poseStack, consumer, brightness,
                    OverlayTexture.NO_OVERLAY, shellColor);
        }
    }
}
