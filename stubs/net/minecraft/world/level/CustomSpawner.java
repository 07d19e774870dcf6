// Stand-in for Minecraft's net.minecraft.world.level.CustomSpawner: only what WaywardCraft uses.
package net.minecraft.world.level;

public interface CustomSpawner {
}
