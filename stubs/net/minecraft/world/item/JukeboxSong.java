// Stand-in for Minecraft's net.minecraft.world.item.JukeboxSong: only what WaywardCraft uses.
package net.minecraft.world.item;

public class JukeboxSong {
}
