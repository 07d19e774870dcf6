// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the server has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
