// Stand-in for Minecraft's net.minecraft.Util: only what WaywardCraft uses.
package net.minecraft;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), r -> {
                Thread t = new Thread(r, "Worker-Main");
                t.setDaemon(true);
                return t;
            });

    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    /**
     * SOLARIS is never returned here; Minecraft maps "solaris" and "sunos" names to it.
     */
    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /** Opening a file needs a desktop, which the stand-in host doesn't have: nothing happens. */
        public void openFile(File file) {}
    }
}
