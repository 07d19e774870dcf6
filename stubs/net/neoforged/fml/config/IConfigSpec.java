// Stand-in for FML's net.neoforged.fml.config.IConfigSpec: only what WaywardCraft uses.
package net.neoforged.fml.config;

import java.util.function.Function;

public interface IConfigSpec {
    /** Whether values have been loaded into this spec. */
    boolean isLoaded();

    /** Called when the config is loaded. */
    void onLoad();

    /** Takes the values a config file sets, looked up by their dotted paths (null: not set). */
    void read(Function<String, Object> file);
}
