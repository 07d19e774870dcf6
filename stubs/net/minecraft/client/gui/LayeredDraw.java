// Stand-in for Minecraft's net.minecraft.client.gui.LayeredDraw: only what WaywardCraft uses.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
