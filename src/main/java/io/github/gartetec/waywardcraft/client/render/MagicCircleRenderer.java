package io.github.gartetec.waywardcraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.waywardcraft.magic.CircleType;
import io.github.gartetec.waywardcraft.magic.MagicCircleBlockEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * Renders one tile of a magic circle: a flat quad on the circle's face showing this block's slice
 * of the circle texture. Hidden circles draw their carpet and are only visible to players who can
 * perceive the Astral plane.
 */
public class MagicCircleRenderer implements BlockEntityRenderer<MagicCircleBlockEntity> {
    /**
     * Lifts the quad just off the block face so it does not z-fight with the surface beneath.
     */
    private static final float Y = 0.012f;

    /**
     * The world directions that the texture's u and v run along on one facing.
     */
    private record Axes(Direction u, Direction v) {}

    /**
     * Filled once for every Direction, so a lookup by a facing never returns null.
     */
    private static final Map<Direction, Axes> AXES = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.values()) {
            // Local X and Z, turned by the facing's rotation, become u and v; UP has no rotation,
            // so it gets u = EAST and v = SOUTH.
            Vector3f x = new Vector3f(1, 0, 0).rotate(d.getRotation());
            Vector3f z = new Vector3f(0, 0, 1).rotate(d.getRotation());
            AXES.put(d, new Axes(Direction.getNearest(x.x, x.y, x.z), Direction.getNearest(z.x, z.y, z.z)));
        }
    }

    public MagicCircleRenderer(BlockEntityRendererProvider.Context context) {}

    /** Position of this block within the bounds, counted along the given direction. */
    private static int index(MagicCircleBlockEntity.Bounds b, BlockPos p, Direction along) {
        return switch (along) {
            case EAST -> p.getX() - b.minX();
            case WEST -> b.maxX() - p.getX();
            case UP -> p.getY() - b.minY();
            case DOWN -> b.maxY() - p.getY();
            case SOUTH -> p.getZ() - b.minZ();
            case NORTH -> b.maxZ() - p.getZ();
        };
    }

    /**
     * Inclusive block count along the axis, so the sign of the direction does not matter: minX 10
     * to maxX 12 gives 3.
     */
    private static int size(MagicCircleBlockEntity.Bounds b, Direction along) {
        return switch (along.getAxis()) {
            case X -> b.maxX() - b.minX() + 1;
            case Y -> b.maxY() - b.minY() + 1;
            case Z -> b.maxZ() - b.minZ() + 1;
        };
    }

    @Override
    public void render(MagicCircleBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();

        // A hidden circle on the floor is covered by its carpet, which everyone can see.
        boolean hidden = be.isHidden();
        float alpha = 1f;
        if (hidden) {
            BlockState carpet = be.getCarpet();
            // The carpet is drawn only for floor circles, and before the Astral check, so players
            // without Astral perception still see it.
            if (carpet != null && be.getFacing() == Direction.UP) {
                pose.pushPose();
                mc.getBlockRenderer().renderSingleBlock(carpet, pose, buffers, light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
            // ...but the pattern itself is only visible from the Astral plane.
            if (mc.player == null || !AstralAPI.canPerceive(mc.player)) return;
            // Seen from the Astral plane it is drawn fainter.
            alpha = 0.35f;
        }

        // Without bounds there is no slice to show. A carpet drawn above still stays.
        MagicCircleBlockEntity.Bounds b = be.getBounds();
        if (b == null) return;

        CircleType type = be.getCircleType();
        Axes axes = AXES.get(b.facing());
        int su = size(b, axes.u());
        int sv = size(b, axes.v());
        // The float cast avoids integer division. With 3 tiles across and index 1, u0 is 0.333 and
        // u1 is 0.667.
        float u0 = (float) index(b, be.getBlockPos(), axes.u()) / su;
        float u1 = u0 + 1f / su;
        float v0 = (float) index(b, be.getBlockPos(), axes.v()) / sv;
        float v1 = v0 + 1f / sv;

        // Shimmer driven by game time, so neighbouring tiles stay in phase.
        long time = mc.level == null ? 0 : mc.level.getGameTime();
        // Scales alpha between 0.85 and 1.0 over about 78 ticks. The byte then runs from about 216
        // to 255 when visible, and from about 75 to 89 when hidden.
        float pulse = 0.85f + 0.15f * (float) Math.sin((time + partialTick) * 0.08);
        int alphaByte = (int) (255f * alpha * pulse);
        // A white tint leaves the texture colours unchanged.
        int red = 255;
        int green = 255;
        int blue = 255;

        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(type.texture()));
        pose.pushPose();
        // Rotates about the block centre, so the flat quad built at local y lands on the facing's
        // face inside this block.
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.mulPose(b.facing().getRotation());
        pose.translate(-0.5f, -0.5f, -0.5f);
        PoseStack.Pose p = pose.last();
        // Hidden circles sit above the carpet.
        float y = hidden ? 0.077f : Y;
        // Full-bright packed light, so the pattern ignores world lighting.
        int lit = 0xF000F0;

        // Local x maps to u and local z maps to v, matching the axes in AXES. The normal is local
        // up and is turned with the pose.
        vc.addVertex(p, 0, y, 0).setColor(red, green, blue, alphaByte).setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(lit).setNormal(p, 0, 1, 0);
        vc.addVertex(p, 0, y, 1).setColor(red, green, blue, alphaByte).setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(lit).setNormal(p, 0, 1, 0);
        vc.addVertex(p, 1, y, 1).setColor(red, green, blue, alphaByte).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(lit).setNormal(p, 0, 1, 0);
        vc.addVertex(p, 1, y, 0).setColor(red, green, blue, alphaByte).setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(lit).setNormal(p, 0, 1, 0);

        pose.popPose();
    }
}
