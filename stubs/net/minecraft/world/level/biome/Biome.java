// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only what WaywardCraft uses.
package net.minecraft.world.level.biome;

public final class Biome {
}
