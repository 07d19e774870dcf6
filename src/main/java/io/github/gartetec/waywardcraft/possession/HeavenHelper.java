package io.github.gartetec.waywardcraft.possession;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Heaven-dimension helper: the dimension key and a {@link Level} membership check.
 */
public final class HeavenHelper {

    private HeavenHelper() {
    }

    /**
     * Minecraft interns ResourceKey instances, so this key is the same object as the level's
     * dimension key.
     */
    public static final ResourceKey<Level> HEAVEN =
            ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("waywardcraft", "heaven"));

    /**
     * Returns true if the level is the WaywardCraft heaven dimension.
     */
    public static boolean isHeaven(Level level) {
        // A null level is never heaven. Identity comparison works because keys are interned.
        return level != null && level.dimension() == HEAVEN;
    }
}
