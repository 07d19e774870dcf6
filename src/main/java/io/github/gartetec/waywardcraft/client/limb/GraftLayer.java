package io.github.gartetec.waywardcraft.client.limb;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.waywardcraft.client.ClientBodyParts;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;

import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws grafted and rotting limbs on living entities, client-side. Each part is drawn
 * from its source's donor model, posed on the parent model's own part, so it follows
 * the entity's animation.
 */
public class GraftLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    public GraftLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int light, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        int id = entity.getId();
        Map<BodyPart, LimbSource> grafts = ClientBodyParts.grafts(id);
        boolean rotting = ClientBodyParts.anyRotting(id);
        // Nothing grafted or rotting means nothing to draw, so leave before any model work.
        if (grafts.isEmpty() && !rotting) return;
        // An invisible body has nothing to hang the limbs on.
        if (entity.isInvisible()) return;

        M parent = getParentModel();
        // The overlay carries the entity's hurt and death flash, so the drawn limbs flash with the
        // body; the white-flash amount is zero.
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);
        LimbSource own = null;
        for (BodyPart part : BodyPart.LIMBS) {
            // A removed slot draws nothing, even if a graft is still listed for it.
            if (ClientBodyParts.removed(id, part)) continue;
            LimbSource src = grafts.get(part);
            if (src == null) {
                // Not grafted: the entity's own limb, drawn here only while it rots.
                if (!rotting(id, part)) continue;
                // Built once per render and shared by every rotting own limb.
                if (own == null) own = LimbSource.of(entity);
                src = own;
            }
            // LimbModels reads this static while drawing. A part with zero rot gets tint(0), which
            // is 0xFFFFFFFF, the same value as -1.
            LimbModels.tint = tint(ClientBodyParts.rot(id, part));
            try {
                LimbModels.renderPart(poseStack, buffer, light, overlay, src, part,
                        LimbModels.part(parent, part));
            } finally {
                // Reset even if drawing throws, so later draws elsewhere are not left tinted.
                LimbModels.tint = -1;
            }
        }
    }

    /** Whether this part is far enough gone to show its rot. */
    public static boolean rotting(int id, BodyPart part) {
        return ClientBodyParts.rot(id, part) >= 0.05F;
    }

    /**
     * The colour multiplier for a rotten part: fades from white towards a grey-green,
     * reaching the full tint at a rot of 1.5.
     */
    public static int tint(float rot) {
        // Worked example: a rot of 0.75 gives t 0.5 and colour (198, 236, 185). Any rot of 1.5 or
        // more gives (140, 217, 115).
        float t = Math.min(1F, rot / 1.5F);
        int r = Math.round(255F * (1F - 0.45F * t));
        int g = Math.round(255F * (1F - 0.15F * t));
        int b = Math.round(255F * (1F - 0.55F * t));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
