// Stand-in for FML's net.neoforged.fml.ModList: only what WaywardCraft uses.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

/** The mods this process loaded: every ModContainer the start constructs adds itself here. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        synchronized (mods) {
            return mods.containsKey(modId);
        }
    }

    void add(ModContainer container) {
        synchronized (mods) {
            mods.put(container.getModId(), container);
        }
    }
}
