// Stand-in for Minecraft's net.minecraft.SharedConstants: only what WaywardCraft uses.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

/** The game's version constants: the data version of Minecraft 1.21.1. */
public final class SharedConstants {
    public static final int WORLD_VERSION = 3955;
    private static final DataVersion DATA_VERSION = new DataVersion(WORLD_VERSION);
    private static final WorldVersion CURRENT = () -> DATA_VERSION;

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
