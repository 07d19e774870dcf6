// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationTypes: only what WaywardCraft uses.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class MapDecorationTypes {
    /**
     * Held directly in this stub, not registered as in Minecraft.
     */
    public static final Holder<MapDecorationType> RED_X =
            Holder.direct(new MapDecorationType(ResourceLocation.withDefaultNamespace("red_x"), false, -1, false, false));
}
