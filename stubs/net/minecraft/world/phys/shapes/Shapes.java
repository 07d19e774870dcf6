// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: only what WaywardCraft uses.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB box) {
        return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * Minecraft merges both shapes into one voxel shape; this stub only appends the box lists, so
     * overlapping boxes are kept as they are.
     */
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        List<AABB> all = new ArrayList<>(a.boxes);
        all.addAll(b.boxes);
        return new VoxelShape(all);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... rest) {
        VoxelShape s = first;
        for (VoxelShape r : rest) s = or(s, r);
        return s;
    }

    /** Whether the combination has any volume; boxes are tested pairwise for AND, by presence otherwise. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException();
        boolean aOnly = op.apply(true, false), bOnly = op.apply(false, true), both = op.apply(true, true);
        if (both) {
            for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.intersects(y)) return true;
        }
        // Here a shape counts as covered only when each of its boxes fits inside one box of the
        // other; Minecraft compares whole volumes.
        if (aOnly && !a.isEmpty() && !covers(b, a)) return true;
        return bOnly && !b.isEmpty() && !covers(a, b);
    }

    private static boolean covers(VoxelShape outer, VoxelShape inner) {
        for (AABB i : inner.boxes) {
            boolean in = false;
            for (AABB o : outer.boxes)
                if (o.minX <= i.minX && o.minY <= i.minY && o.minZ <= i.minZ && o.maxX >= i.maxX && o.maxY >= i.maxY && o.maxZ >= i.maxZ) in = true;
            if (!in) return false;
        }
        return true;
    }
}
