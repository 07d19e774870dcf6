// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartedEvent: only what the start uses.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the server has started, just before it begins ticking. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
