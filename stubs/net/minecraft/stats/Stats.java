// Stand-in for Minecraft's net.minecraft.stats.Stats: only what WaywardCraft uses.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    private Stats() {}

    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
    public static final ResourceLocation PLAY_TIME = ResourceLocation.withDefaultNamespace("play_time");
}
