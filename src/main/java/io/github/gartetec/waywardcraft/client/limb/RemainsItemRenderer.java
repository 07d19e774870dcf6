package io.github.gartetec.waywardcraft.client.limb;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshLayout;
import io.github.gartetec.waywardcraft.flesh.FleshPart;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Draws a stored remains item as its composed shape: the {@linkplain
 * FleshItems#arrangement arrangement} is scaled so the assembled body fits
 * within the item slot. An item without an arrangement draws the default
 * whole body.
 */
public class RemainsItemRenderer extends BlockEntityWithoutLevelRenderer {

    public RemainsItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    private static List<FleshPart> nobody;

    /**
     * The default whole-body layout is built once and shared by every stack without an
     * arrangement. Its source is a plain player with no optional data.
     */
    private static List<FleshPart> nobody() {
        if (nobody == null) {
            LimbSource plain = new LimbSource(
                    BuiltInRegistries.ENTITY_TYPE.getKey(EntityType.PLAYER), Optional.empty(), -1, false, Optional.empty(), "");
            nobody = FleshItems.normalized(
                    FleshLayout.upright(RemainsBody.whole(plain), Direction.SOUTH, null, false));
        }
        return nobody;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource buffer, int light, int overlay) {
        List<FleshPart> parts = FleshItems.arrangement(stack);
        if (parts.isEmpty()) {
            parts = nobody(); // no arrangement: draw the default whole body
        }
        // Scale uniformly to the assembled body's bounds so larger arrangements
        // shrink to fit the slot instead of overflowing.
        AABB b = FleshLayout.bounds(parts);
        // With no bounds there is nothing to measure, so the item draws nothing.
        if (b == null) return;
        // Bounds are in model pixels (16 per block). The largest extent is capped below at 16, so
        // the shape only ever shrinks. For example, a 32-pixel-tall body gives 16/32 = 0.5, and a
        // 10-pixel one stays at 1.
        float scale = (float) (16.0 / Math.max(16.0, Math.max(b.getXsize(), Math.max(b.getYsize(), b.getZsize()))));
        poseStack.pushPose();
        // The order matters. Move to the slot centre, then scale, then shift the body's centre to
        // the origin. That last shift is made in scaled units, so it stays correct at any scale.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.scale(scale, scale, scale);
        poseStack.translate(-b.getCenter().x / 16.0, -b.getCenter().y / 16.0, -b.getCenter().z / 16.0);

        for (FleshPart p : parts) {
            poseStack.pushPose();
            // Part offsets are stored in pixels and converted to blocks here.
            poseStack.translate(p.x() / 16f, p.y() / 16f, p.z() / 16f);
            poseStack.mulPose(p.modelToWorld());
            LimbModels.renderPart(poseStack, buffer, light, overlay, p.source(), p.part(), null, p.noseless());
            poseStack.popPose();
        }

        poseStack.popPose();
    }
}
