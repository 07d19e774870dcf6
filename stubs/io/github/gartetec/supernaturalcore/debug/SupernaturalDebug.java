// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.debug.SupernaturalDebug: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.debug;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.resources.ResourceLocation;

/** Named debug categories, off by default; log writes only for enabled ones. */
public final class SupernaturalDebug {
    private SupernaturalDebug() {}

    private static final Logger LOG = LoggerFactory.getLogger("SupernaturalDebug");
    private static final Map<ResourceLocation, String> CATEGORIES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Set<ResourceLocation> ENABLED = ConcurrentHashMap.newKeySet();

    public static ResourceLocation register(ResourceLocation id, String description) {
        CATEGORIES.put(id, description);
        return id;
    }

    /** The registered categories with their descriptions (a copy, in registration order). */
    public static Map<ResourceLocation, String> categories() {
        synchronized (CATEGORIES) {
            return new LinkedHashMap<>(CATEGORIES);
        }
    }

    public static boolean isRegistered(ResourceLocation id) {
        return CATEGORIES.containsKey(id);
    }

    public static boolean isEnabled(ResourceLocation id) {
        return ENABLED.contains(id);
    }

    public static void set(ResourceLocation id, boolean enabled) {
        if (enabled) ENABLED.add(id);
        else ENABLED.remove(id);
    }

    /** Flips the category and returns its new state. */
    public static boolean toggle(ResourceLocation id) {
        boolean now = !isEnabled(id);
        set(id, now);
        return now;
    }

    public static void log(ResourceLocation category, String pattern, Object... args) {
        if (isEnabled(category)) LOG.info("[" + category + "] " + pattern, args);
    }
}
