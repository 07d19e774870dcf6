// Stand-in for Minecraft's net.minecraft.server.level.progress.ChunkProgressListenerFactory: only what WaywardCraft uses.
package net.minecraft.server.level.progress;

public interface ChunkProgressListenerFactory {
    ChunkProgressListener create(int radius);
}
