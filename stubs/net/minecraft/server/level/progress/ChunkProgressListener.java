// Stand-in for Minecraft's net.minecraft.server.level.progress.ChunkProgressListener: only what WaywardCraft uses.
package net.minecraft.server.level.progress;

public interface ChunkProgressListener {
}
