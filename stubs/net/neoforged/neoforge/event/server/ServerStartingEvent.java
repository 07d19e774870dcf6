// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartingEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted while the server starts, after its levels exist and before the first tick. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
