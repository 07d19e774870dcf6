package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.waywardcraft.client.limb.LimbModels;
import io.github.gartetec.waywardcraft.client.limb.PatchworkBody;
import io.github.gartetec.waywardcraft.flesh.FleshBlockEntity;
import io.github.gartetec.waywardcraft.flesh.FleshPart;
import io.github.gartetec.waywardcraft.flesh.FleshStructure;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

import org.joml.Vector3f;

/**
 * Draws an assembled {@link FleshBlockEntity}: each part at its own position and
 * rotation relative to the block's origin, with the part under the crosshair
 * drawn with the highlight overlay.
 */
public class FleshBlockRenderer implements BlockEntityRenderer<FleshBlockEntity> {

    public FleshBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(FleshBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int light, int overlay) {
        List<FleshPart> parts = be.parts();
        // Worked out once per block entity per frame. A value of -1 matches no index, so no part
        // is highlighted.
        int hovered = hovered(be);
        // each part samples the light at its own centre
        BlockPos base = be.getBlockPos();
        for (int i = 0; i < parts.size(); i++) {
            FleshPart p = parts.get(i);
            int partLight = light;
            // With no level, every part keeps the light passed in for the block.
            if (be.getLevel() != null) {
                Vector3f c = p.centre(); // boxes are block-local pixels
                // Part centres are in block-local pixels and may lie outside the block. For
                // example, a centre of (24, 8, 8) samples the light at base + (1.5, 0.5, 0.5),
                // which is in the neighbouring block.
                partLight = LevelRenderer.getLightColor(be.getLevel(),
                        BlockPos.containing(base.getX() + c.x / 16.0, base.getY() + c.y / 16.0, base.getZ() + c.z / 16.0));
            }
            poseStack.pushPose();
            // The part is moved to its position first and rotated after, so the rotation turns it
            // about its own origin.
            poseStack.translate(p.x() / 16f, p.y() / 16f, p.z() / 16f);
            poseStack.mulPose(p.modelToWorld());
            LimbModels.renderPart(poseStack, buffer, partLight,
                    i == hovered ? PatchworkBody.HIGHLIGHT : overlay, p.source(), p.part(), null, p.noseless());
            poseStack.popPose();
        }
    }

    /** Which part the crosshair is on, or -1; the aim point is nudged just past
     *  the block hit so the ray reaches the parts behind the hit surface. */
    private static int hovered(FleshBlockEntity be) {
        Minecraft mc = Minecraft.getInstance();
        var hit = mc.hitResult;
        // Only a block hit can point at a part; entity hits and misses return -1.
        if (!(hit instanceof BlockHitResult bhr) || hit.getType() != HitResult.Type.BLOCK
                || be.getLevel() == null || mc.player == null)
            return -1;
        // The crosshair may rest on any block of the structure. It is resolved to its master, and
        // only the renderer at that master reports a hovered part.
        BlockPos master = FleshStructure.master(be.getLevel(), bhr.getBlockPos());
        if (master == null || !master.equals(be.getBlockPos())) return -1;
        Vec3 eye = mc.player.getEyePosition();
        // The aim point is pushed 0.05 blocks further along the view ray, past the hit face.
        return be.aimedAt(eye, bhr.getLocation().add(bhr.getLocation().subtract(eye).normalize().scale(0.05)));
    }

    @Override
    public AABB getRenderBoundingBox(FleshBlockEntity be) {
        // A quarter block is added on every side of the parts' world bounds.
        return be.worldBounds().inflate(0.25);
    }

    /** Replaces the block outline with the box of the part under the crosshair;
     *  when no part is aimed at, the normal outline stays. */
    public static void onHighlight(RenderHighlightEvent.Block event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        FleshBlockEntity be = FleshStructure.at(mc.level, event.getTarget().getBlockPos());
        if (be == null || be.parts().isEmpty()) return;
        Vec3 eye = event.getCamera().getPosition();
        Vec3 from = mc.player.getEyePosition();
        Vec3 at = event.getTarget().getLocation();
        // The same 0.05-block push as in hovered(), so the outline and the highlight are worked
        // out the same way.
        int i = be.aimedAt(from, at.add(at.subtract(from).normalize().scale(0.05)));
        if (i < 0) return; // the crosshair is off the patchwork: leave the world's own outline
        AABB px = be.parts().get(i).box();
        BlockPos o = be.getBlockPos();
        // the part box in world space, relative to the camera as renders expect
        var box = new AABB(px.minX / 16, px.minY / 16, px.minZ / 16,
                px.maxX / 16, px.maxY / 16, px.maxZ / 16)
                .move(o.getX() - eye.x, o.getY() - eye.y, o.getZ() - eye.z);
        // Black lines at 0.4 alpha.
        LevelRenderer.renderLineBox(event.getPoseStack(),
                event.getMultiBufferSource().getBuffer(RenderType.lines()),
                box, 0f, 0f, 0f, 0.4f);
        // Cancelling happens only after the part box has been drawn, so the vanilla block outline
        // is never drawn as well.
        event.setCanceled(true);
    }
}
