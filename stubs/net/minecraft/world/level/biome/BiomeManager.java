// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: only what WaywardCraft uses.
package net.minecraft.world.level.biome;

import com.google.common.hash.Hashing;

public class BiomeManager {
    public static long obfuscateSeed(long seed) {
        return Hashing.sha256().hashLong(seed).asLong();
    }
}
