// Stand-in for FML's net.neoforged.fml.ModContainer: only what WaywardCraft uses.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** One loaded mod. Constructing one makes ModList.get().isLoaded(id) answer true for its id. */
public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) {
        this.modId = modId;
        ModList.get().add(this);
    }

    public String getModId() {
        return modId;
    }

    /** Registers a config; there is no file, so the spec is loaded at once with its defaults. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
        spec.onLoad();
    }
}
