// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {
    public static final ResourceKey<PoiType> LIBRARIAN = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE,
            ResourceLocation.withDefaultNamespace("librarian"));
}
