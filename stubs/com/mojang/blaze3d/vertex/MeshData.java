// Stand-in for Mojang's com.mojang.blaze3d.vertex.MeshData: only what WaywardCraft uses.
package com.mojang.blaze3d.vertex;

/** A finished mesh: here just its vertex count. */
public class MeshData implements AutoCloseable {
    private final int vertexCount;

    public MeshData(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    public int vertexCount() {
        return vertexCount;
    }

    @Override
    public void close() {
    }
}
