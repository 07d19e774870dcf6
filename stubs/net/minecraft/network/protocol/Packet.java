// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: only what WaywardCraft uses.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A game packet: here plain data that the in-process host reads; nothing goes over a wire. */
public interface Packet<T extends PacketListener> {
}
