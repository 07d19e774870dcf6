// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: only what WaywardCraft uses.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Where a widget puts its narration; there is no narrator, so it is only collected. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
