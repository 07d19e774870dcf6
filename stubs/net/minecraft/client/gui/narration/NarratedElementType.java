// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratedElementType: only what WaywardCraft uses.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
