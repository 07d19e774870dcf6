// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerTabOverlay: only what WaywardCraft uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/** The tab list; only the name it shows for an entry. */
public class PlayerTabOverlay {
    public Component getNameForDisplay(PlayerInfo info) {
        return info.getTabListDisplayName() != null ? info.getTabListDisplayName().copy()
                : Component.literal(info.getProfile().getName());
    }
}
