package io.github.gartetec.waywardcraft.block;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbComponent;
import io.github.gartetec.waywardcraft.combat.LimbSource;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * One limb sitting inside a {@link LimbBlockEntity}'s 16×16×16 workspace: the {@link LimbComponent}
 * plus its orientation ({@code facing}, {@code back}) and the position of its minimum corner.
 *
 * <p>Coordinates are in 1/16ths of the block, block-local, and every piece must fit within
 * {@code 0..16} on each axis. The size is a function of the body part and the two chosen
 * axes ({@link #size}).
 */
public record PlacedLimb(LimbComponent limb, Direction facing, Direction back, int x, int y, int z) {

    /** Fixed body-part extents in sixteenths: {width, height, depth} — see {@link #size}. */
    public static int[] dims(BodyPart part) {
        // Order is {width, height, depth}, in sixteenths.
        return switch (part) {
            case HEAD -> new int[] {8, 8, 8};
            case TORSO, HEART -> new int[] {8, 12, 4};
            default -> new int[] {4, 12, 4};
        };
    }

    /**
     * The box a part occupies given its orientation: the facing axis takes the height, the back
     * axis takes the depth and the remaining axis takes the width.
     */
    public static int[] size(BodyPart part, Direction facing, Direction back) {
        int[] d = dims(part);
        int[] s = new int[3];
        for (Direction.Axis axis : Direction.Axis.values()) {
            // An arm facing UP with back NORTH is {4,12,4}; a torso facing EAST with back UP
            // becomes {12,4,8} on x,y,z.
            s[axis.ordinal()] = axis == facing.getAxis() ? d[1] : axis == back.getAxis() ? d[2] : d[0];
        }
        return s;
    }

    public int[] size() {
        return size(limb.part(), facing, back);
    }

    public int[] min() {
        return new int[] {x, y, z};
    }

    public PlacedLimb at(int[] min) {
        return new PlacedLimb(limb, facing, back, min[0], min[1], min[2]);
    }

    /** True when the piece's whole box is inside the workspace. */
    public boolean inside() {
        int[] s = size();
        boolean ok = true;
        int[] min = min();
        // Runs every axis; a far edge of exactly 16 still fits.
        for (int axis = 0; axis < 3; axis++) ok &= min[axis] >= 0 && min[axis] + s[axis] <= 16;
        return ok;
    }

    /** True when the two pieces' boxes intersect (touching faces don't count). */
    public boolean overlaps(PlacedLimb other) {
        int[] s = size(), os = other.size(), min = min(), omin = other.min();
        boolean touch = true;
        // Strict comparisons, so x 0..4 and x 4..8 share a face but don't overlap.
        for (int axis = 0; axis < 3; axis++) touch &= min[axis] < omin[axis] + os[axis] && omin[axis] < min[axis] + s[axis];
        return touch;
    }

    /** The piece's box in block units, block-local (0..1). */
    public AABB box() {
        int[] s = size();
        return new AABB(
                x / 16.0, y / 16.0, z / 16.0,
                (x + s[0]) / 16.0, (y + s[1]) / 16.0, (z + s[2]) / 16.0
        );
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("part", limb.part().id());
        tag.put("source", limb.source().save());
        tag.putByte("facing", (byte) facing.get3DDataValue());
        tag.putByte("back", (byte) back.get3DDataValue());
        // Coordinates 0..16 fit a byte.
        tag.putByte("x", (byte) x);
        tag.putByte("y", (byte) y);
        tag.putByte("z", (byte) z);
        return tag;
    }

    @Nullable
    public static PlacedLimb load(CompoundTag tag) {
        BodyPart part = BodyPart.byId(tag.getString("part"));
        LimbSource source = LimbSource.load(tag.getCompound("source"));
        // An unknown part or source drops the whole piece.
        if (part == null || source == null) return null;
        Direction facing = Direction.from3DDataValue(tag.getByte("facing"));
        Direction back = Direction.from3DDataValue(tag.getByte("back"));
        // Facing and back on one axis would give no depth axis, so back is moved to a different
        // axis before size is used.
        if (facing.getAxis() == back.getAxis())                           // corrupt orientation → depth the other way
            back = facing.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.DOWN;
        PlacedLimb placed = new PlacedLimb(new LimbComponent(part, source), facing, back,
                tag.getByte("x"), tag.getByte("y"), tag.getByte("z"));
        return placed.inside() ? placed : null;                           // out-of-bounds pieces are dropped
    }
}
