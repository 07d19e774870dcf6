// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture: only what WaywardCraft uses.
package com.lowdragmc.lowdraglib2.gui.texture;

public interface IGuiTexture {
}
