package io.github.gartetec.waywardcraft.client.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.github.gartetec.waywardcraft.WaywardCraft;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Where the HUD sits, whether it is on at all, and how big it is — kept in one file in
 * the config folder, so it is the same on every world.
 */
public final class HudSettings {
    /**
     * Every value lives in static fields, so one copy serves the whole client.
     */
    private HudSettings() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("waywardcraft-hud.json");

    // Where the plate goes before anything is saved, and what scale it starts at.
    private static final int DEFAULT_X = 2;
    private static final int DEFAULT_Y = 2;
    private static final float DEFAULT_SCALE = 0.6f;
    // Smallest and largest scale a committed change may set.
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 1.5f;

    private static int x = DEFAULT_X;
    private static int y = DEFAULT_Y;
    private static boolean enabled = true;
    private static float scale = DEFAULT_SCALE;
    private static boolean loaded;

    /** The current scale. */
    public static float scale() { load(); return scale; }

    /** Preview a new scale — changes the number, saves nothing. */
    public static void previewScale(float s) { load(); scale = s; }

    /**
     * Commit a full change — where, whether it shows, and how big (clamped) — and save it once.
     */
    public static void set(int nx, int ny, boolean on, float nscale) {
        // Only a committed scale is clamped: 2.0 is stored as 1.5 and 0.1 as 0.3. A preview keeps
        // whatever it is given.
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, nscale));
        set(nx, ny, on);
    }

    public static int x() { load(); return x; }
    public static int y() { load(); return y; }
    public static boolean enabled() { load(); return enabled; }

    /** Commit position and visibility, and save. */
    public static void set(int nx, int ny, boolean on) {
        x = nx;
        y = ny;
        enabled = on;
        save();
    }

    private static void load() {
        // The flag is set before the read, so a file that fails to load is tried once. Whatever
        // was read before the failure stays, and the rest keep their defaults.
        if (loaded) return;
        loaded = true;
        try {
            if (Files.exists(FILE)) {
                JsonObject o = GSON.fromJson(Files.readString(FILE), JsonObject.class);
                // Each key is optional, and a missing one keeps its default. Values read here are
                // not clamped.
                if (o.has("x")) x = o.get("x").getAsInt();
                if (o.has("y")) y = o.get("y").getAsInt();
                if (o.has("enabled")) enabled = o.get("enabled").getAsBoolean();
                if (o.has("scale")) scale = o.get("scale").getAsFloat();
            }
        } catch (Exception e) {
            WaywardCraft.LOG.warn("Could not read HUD settings", e);
        }
    }

    private static void save() {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("x", x);
            o.addProperty("y", y);
            o.addProperty("enabled", enabled);
            o.addProperty("scale", scale);
            // The whole file is rewritten on each commit. If the write fails, it is only logged,
            // and the values in memory still change.
            Files.writeString(FILE, GSON.toJson(o));
        } catch (Exception e) {
            WaywardCraft.LOG.warn("Could not save HUD settings", e);
        }
    }
}
