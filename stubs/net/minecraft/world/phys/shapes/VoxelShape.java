// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a plain list of boxes in block-local space.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public double min(Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, b.min(axis));
        return m;
    }

    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, b.max(axis));
        return m;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB r = boxes.get(0);
        for (AABB b : boxes) r = r.minmax(b);
        return r;
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        if (boxes.isEmpty()) return this;
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB b : boxes) moved.add(b.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    /**
     * Returns the shape unchanged; Minecraft's optimize builds a simplified shape with merged
     * boxes.
     */
    public VoxelShape optimize() {
        return this;
    }

    /** The first box (moved to pos) that the segment from..to enters. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        BlockHitResult best = null;
        double bestD = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB w = b.move(pos);
            var hit = w.clip(from, to);
            boolean inside = w.contains(from);
            if (inside) return new BlockHitResult(from, Direction.getNearest(to.x - from.x, to.y - from.y, to.z - from.z).getOpposite(), pos, true);
            if (hit.isPresent()) {
                double d = hit.get().distanceToSqr(from);
                if (d < bestD) {
                    bestD = d;
                    best = new BlockHitResult(hit.get(), faceOf(w, hit.get()), pos, false);
                }
            }
        }
        return best;
    }

    private static Direction faceOf(AABB b, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - b.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - b.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
