// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only what WaywardCraft uses.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * The server's end of a player's connection. There is no network: packets go nowhere, and the
 * system messages the player is sent and the menus opened for it are kept here in order, for the
 * host to read (and, with a client running in the same process, hand on to it).
 */
public class ServerGamePacketListenerImpl {
    /** A menu the server opened for this player: what the player's client needs to open its side of it. */
    public record OpenScreen(int containerId, MenuType<?> type, Component title, byte[] extraData) { }

    private final MinecraftServer server;
    public ServerPlayer player;
    private final List<Component> systemMessages = new ArrayList<>();
    private final List<OpenScreen> openedScreens = new ArrayList<>();
    private boolean connected = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
    }

    /** A chat line typed by this player: posts ServerChatEvent and, unless cancelled, sends the message to everyone. */
    public void handleChat(String text) {
        Component message = Component.literal("<" + player.getDisplayName().getString() + "> " + text);
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, message));
        if (!event.isCanceled()) server.getPlayerList().broadcastSystemMessage(event.getMessage(), false);
    }

    /** The host's "to the client" path for chat: keeps the message. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connected) systemMessages.add(message);
    }

    /** The messages received since the last call, oldest first; the list is emptied. */
    public List<Component> takeSystemMessages() {
        List<Component> out = new ArrayList<>(systemMessages);
        systemMessages.clear();
        return out;
    }

    public void openScreen(OpenScreen screen) {
        if (connected) openedScreens.add(screen);
    }

    /** The menus opened since the last call, oldest first; the list is emptied. */
    public List<OpenScreen> takeOpenedScreens() {
        List<OpenScreen> out = new ArrayList<>(openedScreens);
        openedScreens.clear();
        return out;
    }

    public void disconnect(Component reason) {
        if (!connected) return;
        connected = false;
        server.getPlayerList().remove(player);
    }
}
