// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat: only what WaywardCraft uses.
package com.mojang.blaze3d.vertex;

/**
 * Holds only a name, without Minecraft's vertex elements.
 */
public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
