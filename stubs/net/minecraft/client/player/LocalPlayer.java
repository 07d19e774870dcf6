// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only what WaywardCraft uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The client's own player. Messages shown to it (chat and action bar) are kept in order, so the
 * start can print them.
 */
public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private final List<Component> shownMessages = new ArrayList<>();
    private Component overlayMessage;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** Chat lines (overlay false) and action-bar text (overlay true) alike. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        shownMessages.add(message);
        if (overlay) overlayMessage = message;
    }

    /** Every message shown so far, in order. */
    public List<Component> shownMessages() {
        return shownMessages;
    }

    /** Hands back the messages shown since the last call and forgets them. */
    public List<Component> takeShownMessages() {
        List<Component> out = new ArrayList<>(shownMessages);
        shownMessages.clear();
        return out;
    }

    public Component overlayMessage() {
        return overlayMessage;
    }

    /** Closes the open menu here and, as the close packet does, the player's menu on the server. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerPlayer sp = server.getPlayerList().getPlayer(getUUID());
            if (sp != null) sp.closeContainer();
        }
    }

    /** Asks the server to respawn this player, as the death screen's button does. */
    public void respawn() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerPlayer sp = server.getPlayerList().getPlayer(getUUID());
            if (sp != null && sp.getHealth() <= 0.0F) server.getPlayerList().respawn(sp, false, Entity.RemovalReason.KILLED);
        }
        minecraft.setScreen(null);
    }
}
