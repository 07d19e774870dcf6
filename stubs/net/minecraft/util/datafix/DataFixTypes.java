// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes: only what WaywardCraft uses.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import net.minecraft.nbt.CompoundTag;

public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, HOTBAR, OPTIONS, STRUCTURE, STATS, SAVED_DATA, ADVANCEMENTS, POI_CHUNK, WORLD_GEN_SETTINGS, ENTITY_CHUNK;

    /** Applies the fixer's rules between the two versions; the stand-in fixer has none, so the data is kept as it is. */
    public CompoundTag update(DataFixer fixer, CompoundTag tag, int fromVersion, int toVersion) {
        return tag;
    }
}
