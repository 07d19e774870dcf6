// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment: only what WaywardCraft uses.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    /** The physical side this process runs as; the start sets it before constructing mods. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
