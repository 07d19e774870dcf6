package io.github.gartetec.waywardcraft.construct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Remembered walking routes, keyed by the 4-block cell of the start and the
 * exact target. Stored routes have loops cut and nearly straight runs pared;
 * at most {@link #MAX} are kept, the least recently used dropped first.
 */
public final class ConstructRoutes {
    private static final int MAX = 48;
    private static final double STRAIGHT = 1.0;

    private record Key(long from, long to) {}

    /**
     * Access order: get and put move a key to the end, so the iterator's first key is the least
     * recently used. A find counts as a use.
     */
    private final Map<Key, long[]> routes = new LinkedHashMap<>(16, 0.75f, true);

    private static long cell(BlockPos p) {
        // >> 2 floors, so x 0..3 is cell 0 and x -4..-1 is cell -1. Starts within one 4x4x4 cell
        // share routes.
        return BlockPos.asLong(p.getX() >> 2, p.getY() >> 2, p.getZ() >> 2);
    }

    /** The route remembered from {@code from}'s cell to {@code to}, if any. */
    @Nullable
    public List<BlockPos> find(BlockPos from, BlockPos to) {
        long[] pts = routes.get(new Key(cell(from), to.asLong()));
        if (pts == null) {
            return null;
        }
        List<BlockPos> out = new ArrayList<>(pts.length);
        for (long l : pts) {
            out.add(BlockPos.of(l));
        }
        return out;
    }

    /** Drops the route remembered from {@code from}'s cell to {@code to}. */
    public void forget(BlockPos from, BlockPos to) {
        routes.remove(new Key(cell(from), to.asLong()));
    }

    /** Stores a walked route, cleaned; starts in the same cell share a key. */
    public void remember(BlockPos from, BlockPos to, List<BlockPos> walked) {
        // Routes shorter than two points after cleaning are not stored.
        List<BlockPos> clean = pare(cutLoops(walked));
        if (clean.size() < 2) {
            return;
        }
        long[] pts = new long[clean.size()];
        for (int i = 0; i < pts.length; i++) {
            pts[i] = clean.get(i).asLong();
        }
        routes.put(new Key(cell(from), to.asLong()), pts);
        // Replacing an existing key does not grow the map. Only a new key can push it to 49, and
        // then one eldest entry is evicted.
        if (routes.size() > MAX) {
            Iterator<Key> it = routes.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /** Cuts out loops: on coming back next to an earlier point, the steps since are dropped. */
    static List<BlockPos> cutLoops(List<BlockPos> walked) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : walked) {
            if (!out.isEmpty() && out.get(out.size() - 1).equals(p)) {
                continue; // consecutive repeats are skipped
            }
            int seen = -1;
            for (int i = 0; i < out.size(); i++) {
                // The earliest point within Manhattan distance 1 (equal or adjacent) wins, cutting
                // the longest loop. For example, A,B,C,D with D next to A becomes A,D.
                if (out.get(i).distManhattan(p) <= 1) {
                    seen = i;
                    break;
                }
            }
            if (seen >= 0) {
                while (out.size() > seen + 1) {
                    out.remove(out.size() - 1);
                }
                // If p equals the earlier point itself, it is not added twice.
                if (!out.get(seen).equals(p)) {
                    out.add(p);
                }
            } else {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Greedily drops points that lie within {@link #STRAIGHT} of the line
     * between two kept points.
     */
    static List<BlockPos> pare(List<BlockPos> pts) {
        // Lists of 0 to 2 points come back as the same list, unchanged.
        if (pts.size() <= 2) {
            return pts;
        }
        List<BlockPos> out = new ArrayList<>();
        out.add(pts.get(0));
        int start = 0;
        while (start < pts.size() - 1) {
            int end = start + 1;
            // The run stops at the first non-straight span, so the paring is greedy, not optimal.
            for (int j = start + 2; j < pts.size(); j++) {
                if (straight(pts, start, j)) {
                    end = j;
                } else {
                    break;
                }
            }
            out.add(pts.get(end));
            start = end;
        }
        return out;
    }

    private static boolean straight(List<BlockPos> pts, int a, int b) {
        // Straight if every inner point is at one of the end heights and within
        // STRAIGHT of the segment, and the ends differ by at most one block in height.
        BlockPos pa = pts.get(a);
        BlockPos pb = pts.get(b);
        for (int i = a + 1; i < b; i++) {
            BlockPos p = pts.get(i);
            if (p.getY() != pa.getY() && p.getY() != pb.getY()) {
                return false;
            }
            if (distToSegment(p, pa, pb) > STRAIGHT) {
                return false;
            }
        }
        // The ends may differ by at most one block in height, so only single steps are merged.
        return Math.abs(pa.getY() - pb.getY()) <= 1;
    }

    private static double distToSegment(BlockPos p, BlockPos a, BlockPos b) {
        double ax = a.getX();
        double ay = a.getY();
        double az = a.getZ();
        double dx = b.getX() - ax;
        double dy = b.getY() - ay;
        double dz = b.getZ() - az;
        double len = dx * dx + dy * dy + dz * dz;
        // t is clamped to the segment. When len is 0, a equals b and this is the plain point
        // distance.
        double t = len == 0 ? 0 : Math.max(0, Math.min(1,
                ((p.getX() - ax) * dx + (p.getY() - ay) * dy + (p.getZ() - az) * dz) / len));
        double cx = ax + t * dx - p.getX();
        double cy = ay + t * dy - p.getY();
        double cz = az + t * dz - p.getZ();
        return Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    public int size() {
        return routes.size();
    }

    public ListTag save() {
        ListTag list = new ListTag();
        routes.forEach((key, pts) -> {
            // Layout: [from cell, target, points...].
            long[] arr = new long[pts.length + 2];
            arr[0] = key.from();
            arr[1] = key.to();
            System.arraycopy(pts, 0, arr, 2, pts.length);
            list.add(new LongArrayTag(arr));
        });
        return list;
    }

    public static ConstructRoutes load(ListTag list) {
        ConstructRoutes r = new ConstructRoutes();
        for (Tag t : list) {
            // Four longs is the key plus the two-point minimum that remember stores; shorter
            // arrays are skipped. Saved order is access order, so reloading keeps the eviction
            // order.
            if (t instanceof LongArrayTag arrTag && arrTag.getAsLongArray().length >= 4) {
                long[] raw = arrTag.getAsLongArray();
                long[] pts = new long[raw.length - 2];
                System.arraycopy(raw, 2, pts, 0, pts.length);
                r.routes.put(new Key(raw[0], raw[1]), pts);
            }
        }
        return r;
    }
}
