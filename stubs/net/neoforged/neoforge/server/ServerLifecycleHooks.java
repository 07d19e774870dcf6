// Stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks: only what WaywardCraft uses.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    /** The running server, or null when none is running. */
    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Called when a server is about to start: it becomes the current server. */
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    /** Called when a server has stopped: there is no current server any more. */
    public static void handleServerStopped(MinecraftServer server) {
        if (currentServer == server) currentServer = null;
    }
}
