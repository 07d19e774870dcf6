// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationType: only what WaywardCraft uses.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceLocation;

public record MapDecorationType(ResourceLocation assetId, boolean showOnItemFrame, int mapColor, boolean explorationMapElement,
                                boolean trackCount) {
}
