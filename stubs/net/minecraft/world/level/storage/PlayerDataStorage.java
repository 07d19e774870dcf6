// Stand-in for Minecraft's net.minecraft.world.level.storage.PlayerDataStorage: only what WaywardCraft uses.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

/** Where player files would go; nothing is written here. */
public class PlayerDataStorage {
    private final Path playerDir;

    public PlayerDataStorage(LevelStorageSource.LevelStorageAccess access) {
        this.playerDir = access.getLevelPath(LevelResource.PLAYER_DATA_DIR);
    }

    public Path getPlayerDir() {
        return playerDir;
    }
}
