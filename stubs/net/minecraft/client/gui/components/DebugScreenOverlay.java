// Stand-in for Minecraft's net.minecraft.client.gui.components.DebugScreenOverlay: only what WaywardCraft uses.
package net.minecraft.client.gui.components;

/** The F3 screen: only whether it is shown. */
public class DebugScreenOverlay {
    private boolean renderDebug;

    public boolean showDebugScreen() {
        return renderDebug;
    }

    public void toggleOverlay() {
        renderDebug = !renderDebug;
    }
}
