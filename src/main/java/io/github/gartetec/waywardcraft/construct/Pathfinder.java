package io.github.gartetec.waywardcraft.construct;

import io.github.gartetec.waywardcraft.WaywardCraft;
import io.github.gartetec.waywardcraft.build.BuildSite;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * A* over a one-block grid, where climbing, falling, swimming, bridging, and
 * pillaring are all just other moves in the same search. Unloaded space is
 * uncrossable, and the planner never loads chunks.
 */
public final class Pathfinder {
    private Pathfinder() {
    }

    public enum Move { WALK, DIAGONAL, ASCEND, DESCEND, BREAK_WALK, BRIDGE, PILLAR, CLIMB_UP, CLIMB_DOWN, DIG_DOWN, SWIM_UP }

    /**
     * One step's worth of world changes: blocks to remove before stepping, and
     * optionally a block to set (bridge and pillar both leave their placed block
     * as a walkable floor under `to`).
     */
    public record Step(BlockPos to, Move move, List<BlockPos> breaks, @Nullable BlockPos place) {
    }

    // straight moves measure h in metres times their real travel cost, so a
    // diagonal pays about the square root of two and a drop pays each block it falls.
    private static final double WALK = 4.63;
    /**
     * WALK times the square root of two (to four places), so a diagonal step costs what its real
     * length would.
     */
    private static final double DIAG = WALK * 1.4142;
    private static final double JUMP = 3.0;
    private static final double LADDER_UP = 8.5;
    private static final double LADDER_DOWN = 6.7;
    private static final double PLACE = 30.0;
    private static final double SWIM = 6.0;
    /**
     * Any cost at or above this marks a step as impossible, and the search drops it.
     */
    private static final double INF = 1.0e9;
    // Extra cost for jumping up and for breaking a block in the way.
    private static final double JUMP_PENALTY = 2.0;
    private static final double BREAK_PENALTY = 2.0;
    // Placing a block inside a build site's box is priced so the search
    // avoids littering someone's build.
    private static final double PLACE_IN_BUILD = 200;

    // Partial-path scoring: for each coefficient the node minimising
    // h + g / coefficient is kept as a fallback for when the goal is not reached.
    private static final double[] COEFFICIENTS = {1.5, 2.0, 2.5, 3.0, 4.0, 5.0, 10.0};
    // A fallback node must be at least this many blocks from the start.
    private static final double MIN_PART = 5.0;

    // Nodes looked at before one search gives up.
    private static final int MAX_NODES = 16000;
    /**
     * 30 ms of wall-clock time per search.
     */
    private static final long MAX_NANOS = 30_000_000L;
    // Nodes all searches together may look at in one game tick.
    private static final int TICK_BUDGET = 40_000;
    /**
     * Shared by every search on every level and keyed by game time, so the budget resets the first
     * time a search runs in a new tick.
     */
    private static long budgetTick = -1L;
    private static int budgetUsed;

    /** What this worker may do to the world while thinking. */
    private record Caps(boolean dig, boolean place, int scaffold,
                        @Nullable ConstructOrders.Area keepOut,
                        boolean pick, List<AABB> builds, Predicate<BlockPos> temp) {
        boolean inBuild(BlockPos p) {
            for (AABB b : builds) {
                // Tests the block's centre, so a box that covers only part of a block, and not its
                // centre, does not count.
                if (b.contains(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5)) return true;
            }
            return false;
        }

        public @Nullable ConstructOrders.Area keepOut() {
            return keepOut;
        }
    }

    private static final class Node implements Comparable<Node> {
        final int x, y, z;
        double g, f;
        @Nullable Node parent;
        @Nullable Step step;
        boolean closed;

        Node(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int compareTo(Node o) {
            return Double.compare(f, o.f);
        }
    }

    /**
     * The steps towards {@code target}, a partial path when the goal was not
     * reached but a useful way towards it was found, or null when the tick's
     * budget is spent or no such way exists.
     */
    public static @Nullable List<Step> find(ConstructEntity c, BlockPos target, double within, boolean eyes) {
        ServerLevel level = (ServerLevel) c.level();
        long tick = level.getGameTime();
        if (budgetTick != tick) {
            budgetTick = tick;
            budgetUsed = 0;
        }
        // Checked only on entry, and a search adds its count only when it ends, so the last search
        // in a tick can overrun TICK_BUDGET by up to MAX_NODES + 1.
        if (budgetUsed >= TICK_BUDGET) return null;
        ConstructOrders.Job job = c.orders().job;
        // Only these jobs may break ordinary blocks. The brain's temporary blocks stay breakable
        // for every job.
        boolean dig = job == ConstructOrders.Job.MINER || job == ConstructOrders.Job.BUILDER
                || job == ConstructOrders.Job.GATHERER || job == ConstructOrders.Job.LUMBERJACK;
        int scaffold = Worker.count(c, Worker::isScaffold);
        boolean pick = Worker.count(c, s -> (s.is(ItemTags.PICKAXES) || s.is(ItemTags.SHOVELS)) && Worker.usable(s)) > 0;
        Caps caps = new Caps(dig, scaffold > 0, scaffold, c.orders().area("base"), pick,
                BuildSite.boxesIn(level), c.brain()::isTemp);
        World w = new World(level);
        // With eyes set, distance is measured from eye height rather than from the feet.
        double eyeH = eyes ? c.getEyeHeight() : 0;
        Vec3 goal = Vec3.atCenterOf(target);
        BlockPos start = c.blockPosition();

        Long2ObjectOpenHashMap<Node> nodes = new Long2ObjectOpenHashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>();
        Node first = new Node(start.getX(), start.getY(), start.getZ());
        first.g = 0;
        first.f = h(first, goal, eyeH);
        nodes.put(BlockPos.asLong(first.x, first.y, first.z), first);
        open.add(first);

        Node best = first;
        double bestH = first.f;
        Node[] bestBy = new Node[COEFFICIENTS.length];
        double[] bestScore = new double[COEFFICIENTS.length];
        Arrays.fill(bestBy, first);
        Arrays.fill(bestScore, first.f);

        long deadline = System.nanoTime() + MAX_NANOS;
        int looked = 0;
        List<Step> out = new ArrayList<>(8);
        while (!open.isEmpty()) {
            Node n = open.poll();
            // A node is queued again each time a cheaper way to it is found, so older queue
            // entries are stale and get skipped here.
            if (n.closed) continue;
            n.closed = true;
            if (reached(n, goal, eyeH, within)) {
                budgetUsed += looked;
                // If the start already satisfies reached, this returns an empty list, not null.
                return path(n);
            }
            // Since f = g + h, this recovers h without computing it again.
            double hn = n.f - n.g;
            if (hn < bestH) {
                bestH = hn;
                best = n;
            }
            for (int k = 0; k < COEFFICIENTS.length; k++) {
                double score = hn + n.g / COEFFICIENTS[k];
                if (score < bestScore[k]) {
                    bestScore[k] = score;
                    bestBy[k] = n;
                }
            }
            // Give up past the node limit or, checked every 64 nodes, past the time limit.
            if (++looked > MAX_NODES || (looked & 63) == 0 && System.nanoTime() > deadline) break;
            out.clear();
            moves(w, caps, n, out);
            for (Step s : out) {
                double cost = cost(w, caps, n, s);
                if (cost >= INF) continue;
                long key = s.to().asLong();
                Node m = nodes.get(key);
                double g = n.g + cost;
                if (m == null) {
                    m = new Node(s.to().getX(), s.to().getY(), s.to().getZ());
                    nodes.put(key, m);
                } else if (m.closed || g >= m.g) {
                    continue;
                }
                m.g = g;
                m.f = g + h(m, goal, eyeH);
                m.parent = n;
                m.step = s;
                open.add(m);
            }
        }
        budgetUsed += looked;
        WaywardCraft.LOG.debug("[construct] {} found no whole way from {} to {} ({} places looked at, nearest {} blocks off)",
                c.getName().getString(), start.toShortString(), target.toShortString(), looked,
                String.format("%.1f", bestH / WALK));
        // Fall back to a partial path that has left the start by at least
        // MIN_PART blocks and come more than a block closer to the goal;
        // failing that, to the nearest node if it is more than three blocks closer.
        double startH = h(first, goal, eyeH);
        // The smaller coefficients come first and weigh path cost more, so the first one that
        // qualifies wins.
        for (Node n : bestBy) {
            // Straight-line distance in blocks, not the length of the path.
            double fromStart = Math.sqrt(
                    (double) (n.x - first.x) * (n.x - first.x)
                            + (double) (n.y - first.y) * (n.y - first.y)
                            + (double) (n.z - first.z) * (n.z - first.z));
            if (n != first && fromStart >= MIN_PART && startH - (n.f - n.g) > WALK) return path(n);
        }
        // WALK * 3 ≈ 13.89, which is three blocks of h.
        if (best != first && startH - bestH > WALK * 3) return path(best);
        return null;
    }

    private static double h(Node n, Vec3 goal, double eyeH) {
        double dx = n.x + 0.5 - goal.x;
        double dy = n.y + eyeH - goal.y;
        double dz = n.z + 0.5 - goal.z;
        // For example, a node 3 blocks from the goal gets h = 3 × 4.63 = 13.89.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) * WALK;
    }

    private static boolean reached(Node n, Vec3 goal, double eyeH, double within) {
        double dx = n.x + 0.5 - goal.x;
        double dy = n.y + eyeH - goal.y;
        double dz = n.z + 0.5 - goal.z;
        // Compares squared distances, so no square root is needed.
        return dx * dx + dy * dy + dz * dz <= within * within;
    }

    private static List<Step> path(Node end) {
        List<Step> steps = new ArrayList<>();
        // The start node has no parent and no step, so it never appears in the path.
        for (Node n = end; n.parent != null; n = n.parent) steps.add(n.step);
        Collections.reverse(steps);
        return steps;
    }

    /** Cached block reads for one search. */
    private static final class World {
        final ServerLevel level;
        final Long2ObjectOpenHashMap<BlockState> cache = new Long2ObjectOpenHashMap<>();

        World(ServerLevel level) {
            this.level = level;
        }

        /** Null outside loaded level: space the server will not let us read is space we do not walk through. */
        @Nullable BlockState at(BlockPos p) {
            long k = p.asLong();
            BlockState s = cache.get(k);
            if (s == null) {
                // Unloaded positions are not cached, so they are checked again on every read.
                if (!level.isLoaded(p)) return null;
                s = level.getBlockState(p);
                cache.put(k, s);
            }
            return s;
        }

        boolean climbable(BlockPos p) {
            BlockState s = at(p);
            return s != null && s.is(BlockTags.CLIMBABLE);
        }

        boolean water(BlockPos p) {
            BlockState s = at(p);
            return s != null && s.getFluidState().is(FluidTags.WATER);
        }

        /** Blocks that hurt to be in or stand on: lava, fire and the like. */
        boolean harmful(BlockState s) {
            return s.getFluidState().is(FluidTags.LAVA)
                    || s.is(BlockTags.FIRE) || s.is(net.minecraft.world.level.block.Blocks.CACTUS)
                    || s.is(net.minecraft.world.level.block.Blocks.SWEET_BERRY_BUSH)
                    || s.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                    || s.is(net.minecraft.world.level.block.Blocks.POWDER_SNOW)
                    || s.is(net.minecraft.world.level.block.Blocks.WITHER_ROSE)
                    || s.is(BlockTags.CAMPFIRES);
        }

        /** A block a worker can stand or breathe in: anything climbable or with no collision that does not hurt. */
        boolean passable(BlockPos p) {
            BlockState s = at(p);
            // A climbable block counts as passable even when it has collision.
            return s != null && !harmful(s) && (s.is(BlockTags.CLIMBABLE) || s.getCollisionShape(level, p).isEmpty());
        }

        /** A surface a worker can stand on: a harmless block whose collision reaches at least half a block up. */
        boolean floor(BlockPos p) {
            BlockState s = at(p);
            if (s == null || harmful(s)) return false;
            VoxelShape shape = s.getCollisionShape(level, p);
            // A bottom slab, which tops out at 0.5, counts as a floor. Thinner collision does not.
            return !shape.isEmpty() && shape.max(Direction.Axis.Y) >= 0.5;
        }

        boolean canStand(BlockPos p) {
            // Feet and head cells must both be clear. Support can be a floor below, a climbable
            // block, or water.
            return passable(p) && passable(p.above()) && (floor(p.below()) || climbable(p) || water(p));
        }
    }

    private static boolean diggable(World w, Caps caps, BlockPos p) {
        // This comes before every other rule, so a temporary block can be broken even without dig
        // rights or inside a build site.
        if (caps.temp().test(p)) return true;   // the brain's own temporary blocks
        if (!caps.dig()) return false;
        BlockState s = w.at(p);
        // A negative destroy speed means the block cannot be broken. Blocks holding a block entity
        // are never dug.
        if (s == null || s.isAir() || s.getDestroySpeed(w.level, p) < 0 || w.level.getBlockEntity(p) != null) return false;
        if (caps.keepOut() != null && caps.keepOut().contains(p)) return false;
        // Never dig into a build site.
        if (caps.inBuild(p)) return false;
        boolean natural = s.is(BlockTags.DIRT) || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(BlockTags.BASE_STONE_NETHER) || s.is(BlockTags.SAND) || s.is(net.minecraft.world.level.block.Blocks.GRAVEL)
                || s.is(Tags.Blocks.ORES) || s.is(BlockTags.LEAVES)
                || s.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK) || s.is(net.minecraft.world.level.block.Blocks.SNOW)
                || s.is(net.minecraft.world.level.block.Blocks.CLAY) || s.is(net.minecraft.world.level.block.Blocks.END_STONE)
                || s.is(net.minecraft.world.level.block.Blocks.COBBLESTONE) || s.is(net.minecraft.world.level.block.Blocks.COBBLED_DEEPSLATE);
        if (!natural) return false;
        // Do not open a block that touches fluid or unloaded space.
        for (Direction d : Direction.values()) {
            BlockState n = w.at(p.relative(d));
            if (n == null || !n.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    private static double breakCost(World w, Caps caps, BlockPos p) {
        BlockState s = w.at(p);
        if (s == null) return INF;
        float hardness = s.getDestroySpeed(w.level, p);
        // Temporary blocks are cheap to remove.
        if (caps.temp().test(p)) return 6;
        boolean tool = caps.pick() || s.is(BlockTags.LEAVES);
        // With a tool, hardness 1.5 costs 10 + 18 = 28; bare-handed, it costs 10 + 60 = 70. Leaves
        // always count as tooled.
        return 10.0 + hardness * (tool ? 12.0 : 40.0);
    }

    private static boolean clearable(World w, Caps caps, BlockPos p, List<BlockPos> breaks) {
        // Passable blocks need no work; otherwise the block must be diggable
        // and is added to the breaks.
        if (w.passable(p)) return true;
        if (!diggable(w, caps, p)) return false;
        breaks.add(p);
        return true;
    }

    private static void moves(World w, Caps caps, Node n, List<Step> out) {
        BlockPos p = new BlockPos(n.x, n.y, n.z);
        boolean inWater = w.water(p);

        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos to = p.relative(d);
            // Open ground first.
            if (w.canStand(to)) {
                out.add(new Step(to, Move.WALK, List.of(), null));
                // A walkable neighbour is never offered as an ascent, drop, bridge or break as
                // well.
                continue;
            }
            BlockPos up = to.above();
            // One block up and over. Digging the face open is only for workers
            // that may dig, and only when something actually has to be broken.
            if (w.canStand(up)) {
                List<BlockPos> br = new ArrayList<>(1);
                // Head room for the jump.
                if (clearable(w, caps, p.above(2), br)) out.add(new Step(up, Move.ASCEND, br, null));
            } else if (w.floor(to) && caps.dig()) {
                List<BlockPos> br = new ArrayList<>(3);
                if (clearable(w, caps, p.above(2), br) && clearable(w, caps, up, br) && clearable(w, caps, up.above(), br)
                        && !br.isEmpty()) out.add(new Step(up, Move.ASCEND, br, null));
            }
            if (w.passable(to) && w.passable(to.above())) {
                // open air beside us: fall as far as is safe, or bridge.
                if (!w.floor(to.below())) {
                    boolean dropped = false;
                    // Scans up to 10 blocks down. A dry landing is taken only within 3 blocks, but
                    // a water landing is taken at any depth scanned.
                    for (int k = 1; k <= 10; k++) {
                        BlockPos down = to.below(k);
                        if (!w.passable(down) && !w.water(down)) break;
                        if (!w.canStand(down)) continue;
                        if (k <= 3 || w.water(down)) {
                            out.add(new Step(down, Move.DESCEND, List.of(), null));
                            dropped = true;
                        }
                        // A deeper dry landing ends the scan with no drop, which lets a bridge be
                        // offered instead.
                        break;
                    }
                    // With no safe drop, place a block under the next step.
                    if (!dropped && caps.place()) {
                        BlockState under = w.at(to.below());
                        // Only places into an unloaded, fluid-free cell. An unloaded cell reads as
                        // null and is skipped.
                        if (under != null && under.getFluidState().isEmpty()) {
                            out.add(new Step(to, Move.BRIDGE, List.of(), to.below()));
                        }
                    }
                }
                // An open neighbour is never also offered as a break-through.
                continue;
            }
            // Blocked ahead: break through, but only where there is ground to step onto.
            if (!w.floor(to.below()) && !w.canStand(to)) continue;
            List<BlockPos> br = new ArrayList<>(2);
            // An empty break list would just be a walk, which was already handled above.
            if (clearable(w, caps, to, br) && clearable(w, caps, to.above(), br) && !br.isEmpty())
                out.add(new Step(to, Move.BREAK_WALK, br, null));
        }

        // Corner-cutting across open ground. Both straight neighbours must be
        // passable so the body never squeezes through a corner.
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                // Only feet and head room are checked on the two side cells. Their floors are not.
                BlockPos a = p.offset(dx, 0, 0), b = p.offset(0, 0, dz), to = p.offset(dx, 0, dz);
                if (w.passable(a) && w.passable(a.above()) && w.passable(b) && w.passable(b.above())
                        && w.canStand(to)) {
                    out.add(new Step(to, Move.DIAGONAL, List.of(), null));
                }
            }
        }

        // Vertical in place: climb, swim up, or pillar by placing a block at
        // the feet and standing on it.
        BlockPos above = p.above();
        // Climbing wins over swimming, and swimming wins over pillaring. Pillaring is never tried
        // in water.
        if (w.climbable(p) || w.climbable(above)) {
            List<BlockPos> br = new ArrayList<>(1);
            if (clearable(w, caps, p.above(2), br)) out.add(new Step(above, Move.CLIMB_UP, br, null));
        } else if (inWater && w.passable(above) && w.passable(p.above(2))) {
            out.add(new Step(above, Move.SWIM_UP, List.of(), null));
        } else if (caps.place() && !inWater) {
            List<BlockPos> br = new ArrayList<>(1);
            // Places at the current feet cell and steps up onto it, so it needs head room two
            // above.
            if (clearable(w, caps, p.above(2), br)) out.add(new Step(above, Move.PILLAR, br, p));
        }

        BlockPos below = p.below();
        if (w.climbable(below)) {
            out.add(new Step(below, Move.CLIMB_DOWN, List.of(), null));
        } else if (diggable(w, caps, below)) {
            // Dig the block beneath the feet when there is ground below it.
            if (w.floor(below.below()) || w.climbable(below.below())) {
                out.add(new Step(below, Move.DIG_DOWN, List.of(below), null));
            }
        }
    }

    private static double cost(World w, Caps caps, Node n, Step s) {
        double breaks = 0;
        for (BlockPos b : s.breaks()) breaks += breakCost(w, caps, b);
        // Movement in water costs 6.0 / 4.63 ≈ 1.296 times as much. A straight swim step costs
        // 6.0, and a diagonal one costs about 8.49.
        double wet = w.water(s.to()) ? SWIM / WALK : 1.0;
        double litter = s.place() != null && caps.inBuild(s.place()) ? PLACE_IN_BUILD : 0;
        double base = breaks + litter;
        return base + switch (s.move()) {
            case WALK -> WALK * wet;
            case DIAGONAL -> DIAG * wet;
            // Falling pays for every block it drops.
            case DESCEND -> WALK * 0.8 + 1.5 * (n.y - s.to().getY()) + 1;
            // 4.63 + 3 + 2 = 9.63, before any breaks.
            case ASCEND -> WALK + JUMP + JUMP_PENALTY;
            case BREAK_WALK -> WALK;
            case BRIDGE -> WALK + PLACE;
            // 30 + 9 = 39, plus 200 inside a build site.
            case PILLAR -> PLACE + 3 * JUMP;
            case CLIMB_UP -> LADDER_UP;
            case CLIMB_DOWN -> LADDER_DOWN;
            case DIG_DOWN -> 4;
            case SWIM_UP -> SWIM;
        };
    }
}
