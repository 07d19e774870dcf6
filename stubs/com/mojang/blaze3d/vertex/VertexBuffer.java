// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexBuffer: only what WaywardCraft uses.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** A GPU buffer in the game; here it keeps the uploaded mesh and draws nothing. */
public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private MeshData data;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData data) {
        this.data = data;
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
        data = null;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
