// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.RotationSegment: only what WaywardCraft uses.
package net.minecraft.world.level.block.state.properties;

public class RotationSegment {
    private static final int MAX_SEGMENT_INDEX = 15;

    public static int convertToSegment(float degrees) {
        return Math.round(degrees / 22.5F) & MAX_SEGMENT_INDEX;
    }

    public static float convertToDegrees(int segment) {
        return segment * 22.5F;
    }
}
