// Stand-in for Minecraft's net.minecraft.world.RandomSequences: only what WaywardCraft uses.
package net.minecraft.world;

public class RandomSequences {
}
