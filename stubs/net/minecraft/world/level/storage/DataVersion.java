// Stand-in for Minecraft's net.minecraft.world.level.storage.DataVersion: only what WaywardCraft uses.
package net.minecraft.world.level.storage;

/** The data version a world's files are written at. */
public class DataVersion {
    private final int version;

    public DataVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
