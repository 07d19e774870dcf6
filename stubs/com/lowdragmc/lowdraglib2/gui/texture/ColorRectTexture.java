// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture: only what WaywardCraft uses.
package com.lowdragmc.lowdraglib2.gui.texture;

/** A plain rectangle of one ARGB colour. */
public class ColorRectTexture implements IGuiTexture {
    public final int color;

    public ColorRectTexture(int color) {
        this.color = color;
    }
}
