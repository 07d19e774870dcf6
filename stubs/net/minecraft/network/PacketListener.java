// Stand-in for Minecraft's net.minecraft.network.PacketListener: only what WaywardCraft uses.
package net.minecraft.network;

public interface PacketListener {
}
