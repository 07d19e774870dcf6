// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: only what WaywardCraft uses.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

/** Where worlds live on disk; only the path of one world is kept (nothing is read or written here). */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(levelId, baseDir.resolve(levelId));
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDirectory;

        LevelStorageAccess(String levelId, Path levelDirectory) {
            this.levelId = levelId;
            this.levelDirectory = levelDirectory;
        }

        public String getLevelId() {
            return levelId;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.getId()).normalize();
        }

        @Override
        public void close() {
        }
    }
}
