// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: only what WaywardCraft uses.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    public int mirror(int rotation, int positions) {
        int half = positions / 2;
        int r = rotation > half ? rotation - positions : rotation;
        return switch (this) {
            case LEFT_RIGHT -> (half - r + positions) % positions;
            case FRONT_BACK -> (positions - r) % positions;
            default -> rotation;
        };
    }

    public Rotation getRotation(Direction d) {
        Direction.Axis axis = d.getAxis();
        return (this != LEFT_RIGHT || axis != Direction.Axis.Z) && (this != FRONT_BACK || axis != Direction.Axis.X)
                ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }

    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X) return d.getOpposite();
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        return d;
    }
}
