// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: only what WaywardCraft uses.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** What a payload handler is given: the player involved, and a way to run work on the game thread. */
public interface IPayloadContext {
    /** For a server-bound payload the sender; for a client-bound one the player it was sent to. */
    Player player();

    /** Runs the work on the game thread; in this single-threaded host it runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
