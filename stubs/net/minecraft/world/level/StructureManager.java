// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: only what WaywardCraft uses.
package net.minecraft.world.level;

/** Structure lookups during generation; nothing here is asked by the mod's pieces. */
public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }
}
