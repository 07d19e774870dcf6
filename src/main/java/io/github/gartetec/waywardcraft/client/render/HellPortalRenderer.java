/*
 * Draws the hell portal block as up to six quads forming a box 0.75 blocks tall, written into the
 * hellPortal render type buffer in block-local coordinates. render passes each face's corner
 * values to face. face asks HellPortalBlock whether that side should show and, if it should,
 * writes four vertices.
 */
package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.gartetec.waywardcraft.hell.HellPortalBlock;
import io.github.gartetec.waywardcraft.hell.HellPortalBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Draws the hell portal block's visible faces with the portal render type.
 */
@OnlyIn(Dist.CLIENT)
public class HellPortalRenderer implements BlockEntityRenderer<HellPortalBlockEntity> {

    /**
     * Height of the top face and of the tops of the four side faces, in blocks.
     */
    private static final float TOP = 0.75f;

    public HellPortalRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(HellPortalBlockEntity portal, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (portal.getLevel() == null) return;
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(WaywardRenderTypes.hellPortal());
        Level level = portal.getLevel();
        BlockPos pos = portal.getBlockPos();

        // For UP the corners come out as (0, 0.75, 1), (1, 0.75, 1), (1, 0.75, 0), (0, 0.75, 0);
        // the order of the corners sets each quad's winding.
        face(portal, vc, m, Direction.UP,    level, pos, 0, 1, TOP, TOP, 1, 1, 0, 0);
        face(portal, vc, m, Direction.DOWN,  level, pos, 0, 1, 0,   0,   0, 0, 1, 1);
        face(portal, vc, m, Direction.SOUTH, level, pos, 0, 1, 0, TOP,   1, 1, 1, 1);
        face(portal, vc, m, Direction.NORTH, level, pos, 0, 1, TOP, 0,   0, 0, 0, 0);
        face(portal, vc, m, Direction.EAST,  level, pos, 1, 1, TOP, 0,   0, 1, 1, 0);
        face(portal, vc, m, Direction.WEST,  level, pos, 0, 0, 0,   TOP, 0, 1, 1, 0);
    }

    /**
     * Corners are written as (x0,y0,z0), (x1,y0,z1), (x1,y1,z2), (x0,y1,z3), so the four z values
     * let one signature describe both horizontal and vertical faces.
     */
    private static void face(HellPortalBlockEntity portal, VertexConsumer vc, Matrix4f m,
                             Direction dir, Level level, BlockPos pos,
                             float x0, float x1, float y0, float y1,
                             float z0, float z1, float z2, float z3) {
        if (!HellPortalBlock.shouldRenderFace(level, pos, dir)) return;
        vc.addVertex(m, x0, y0, z0);
        vc.addVertex(m, x1, y0, z1);
        vc.addVertex(m, x1, y1, z2);
        vc.addVertex(m, x0, y1, z3);
    }

    @Override
    public int getViewDistance() {
        // Drawn up to 256 blocks away rather than at the default range.
        return 256;
    }
}
