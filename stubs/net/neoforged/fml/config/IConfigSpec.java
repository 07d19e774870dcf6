// Stand-in for FML's net.neoforged.fml.config.IConfigSpec: only what WaywardCraft uses.
package net.neoforged.fml.config;

public interface IConfigSpec {
    /** Whether values have been loaded into this spec. */
    boolean isLoaded();

    /** Called when the config is loaded (here: with its defaults, nothing is read from disk). */
    void onLoad();
}
