// Stand-in for FML's net.neoforged.fml.ModContainer: only what WaywardCraft uses.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import org.tomlj.Toml;
import org.tomlj.TomlParseResult;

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

    /** Registers a config and loads it at once: the values config/MODID-TYPE.toml sets, defaults for the rest. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
        Path file = FMLPaths.CONFIGDIR.get().resolve(modId + "-" + type.name().toLowerCase() + ".toml");
        if (Files.exists(file)) {
            try {
                TomlParseResult toml = Toml.parse(file);
                if (toml.hasErrors()) throw new IllegalStateException(file + ": " + toml.errors().get(0));
                spec.read(toml::get);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        spec.onLoad();
    }
}
