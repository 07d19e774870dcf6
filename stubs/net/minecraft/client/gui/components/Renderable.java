// Stand-in for Minecraft's net.minecraft.client.gui.components.Renderable: only what WaywardCraft uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
