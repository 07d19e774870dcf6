// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: only what WaywardCraft uses.
package net.minecraft.stats;

/** A server player's statistics (kept in memory; the host's file is not written). */
public class ServerStatsCounter extends StatsCounter {
}
