// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem: only what WaywardCraft uses.
package com.mojang.blaze3d.systems;

/** GL state; nothing is drawn, so only the shader colour is kept. */
public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};

    private RenderSystem() {}

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }
}
