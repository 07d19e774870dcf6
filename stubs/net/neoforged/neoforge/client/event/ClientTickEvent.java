// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on NeoForge.EVENT_BUS by Minecraft.tick(), before (Pre) and after (Post) the client's tick. */
public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
