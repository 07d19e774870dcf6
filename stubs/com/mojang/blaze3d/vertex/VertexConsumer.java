// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer: only what WaywardCraft uses.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Where vertices go. Drawing does nothing here, so the defaults transform and hand on only the position. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f v = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f v) {
        return addVertex(pose.pose(), v.x, v.y, v.z);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255f), (int) (g * 255f), (int) (b * 255f), (int) (a * 255f));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer setOverlay(int overlay) {
        return setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int light) {
        return setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    /**
     * The transformed normal is not normalised here, while Minecraft's pose normalises it unless
     * its normals are marked trusted.
     */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    /** One whole vertex: position, colour (ARGB), texture, overlay, light and normal. */
    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                           float nx, float ny, float nz) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * Only position, colour, overlay and light go on here; Minecraft also passes each vertex's
     * texture coordinates and a normal taken from the quad's face.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, float a, int light, int overlay) {
        int[] data = quad.getVertices();
        int stride = data.length / 4;
        for (int i = 0; i < 4 && stride >= 3; i++) {
            float x = Float.intBitsToFloat(data[i * stride]);
            float y = Float.intBitsToFloat(data[i * stride + 1]);
            float z = Float.intBitsToFloat(data[i * stride + 2]);
            addVertex(pose, x, y, z).setColor(r, g, b, a).setOverlay(overlay).setLight(light);
        }
    }
}
