// Stand-in for Minecraft's net.minecraft.world.level.storage.DataVersion: only what WaywardCraft uses.
package net.minecraft.world.level.storage;

public class DataVersion {
}
