// Stand-in for FML's net.neoforged.fml.loading.FMLPaths: only what WaywardCraft uses.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The game folder the launcher was given (--gameDir); null: the working directory. */
    private static Path gameDir;

    /** The launcher's --gameDir, before anything asks for a path; its config/ is made if missing. */
    public static void loadAbsolutePaths(Path rootPath) {
        gameDir = rootPath.toAbsolutePath().normalize();
        try {
            Files.createDirectories(CONFIGDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path get() {
        Path game = gameDir != null ? gameDir : Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
        return relative.isEmpty() ? game : game.resolve(relative);
    }
}
