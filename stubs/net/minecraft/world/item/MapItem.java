// Stand-in for Minecraft's net.minecraft.world.item.MapItem: only what WaywardCraft uses.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;

public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }

    /** A filled map stack; the map's pixels are the host's drawing and are not kept here. */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        return new ItemStack(Items.FILLED_MAP);
    }

    /** Drawing the biome preview needs the map's pixels; nothing to do without a screen. */
    public static void renderBiomePreviewMap(Level level, ItemStack stack) {
    }
}
