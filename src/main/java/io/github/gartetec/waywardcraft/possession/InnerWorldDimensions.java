/*
 * Maps an owner UUID to and from a dimension key of the form waywardcraft:inner_world_ followed by
 * the UUID, and tests keys or levels against that form.
 */
package io.github.gartetec.waywardcraft.possession;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class InnerWorldDimensions {
    public static final String PREFIX = "inner_world_";

    private InnerWorldDimensions() {}

    public static ResourceKey<Level> innerWorld(UUID ownerId) {
        return ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("waywardcraft", PREFIX + ownerId));
    }

    public static boolean isInnerWorld(Level level) {
        return level != null && isInnerWorldKey(level.dimension());
    }

    /**
     * Checks only the namespace and prefix, so waywardcraft:inner_world_x counts as an inner
     * world. The template id waywardcraft:inner_world does not, because it lacks the trailing
     * underscore.
     */
    public static boolean isInnerWorldKey(ResourceKey<Level> dimension) {
        if (dimension == null) return false;
        ResourceLocation id = dimension.location();
        return "waywardcraft".equals(id.getNamespace()) && id.getPath().startsWith(PREFIX);
    }

    /**
     * Returns null for a null level, a key outside the inner-world form, or a suffix that does not
     * parse as a UUID.
     */
    public static UUID ownerFrom(Level level) {
        if (level == null) return null;
        ResourceLocation id = level.dimension().location();
        if (!"waywardcraft".equals(id.getNamespace()) || !id.getPath().startsWith(PREFIX)) return null;
        String suffix = id.getPath().substring(PREFIX.length());
        try {
            return UUID.fromString(suffix);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
