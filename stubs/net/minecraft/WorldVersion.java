// Stand-in for Minecraft's net.minecraft.WorldVersion: only what WaywardCraft uses.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion getDataVersion();
}
