// Stand-in for Minecraft's net.minecraft.client.renderer.ItemInHandRenderer: only what WaywardCraft uses.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

/** Draws held items; drawing does nothing. */
public class ItemInHandRenderer {
    private final Minecraft minecraft;

    public ItemInHandRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }
}
