// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BakedQuad: only what WaywardCraft uses.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/** Four vertices packed as ints (x, y, z as float bits first in each vertex), a face and a tint index. */
public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    private final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.shade = shade;
    }

    public int[] getVertices() {
        return vertices;
    }

    public boolean isTinted() {
        return tintIndex != -1;
    }

    public int getTintIndex() {
        return tintIndex;
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean isShade() {
        return shade;
    }
}
