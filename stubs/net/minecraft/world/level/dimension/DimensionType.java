// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: only what WaywardCraft uses.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/**
 * Minecraft's record has more components, such as ambient light and coordinate scale; this stub
 * keeps six, so its constructor differs.
 */
public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, int minY, int height, int logicalHeight) {
    public static final float[] MOON_BRIGHTNESS_PER_PHASE = new float[]{1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    public boolean hasFixedTime() {
        return fixedTime.isPresent();
    }
}
