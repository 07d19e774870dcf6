package io.github.gartetec.waywardcraft.construct;

import io.github.gartetec.waywardcraft.WaywardCraft;
import io.github.gartetec.waywardcraft.build.BuildItems;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.storage.ContainerRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The small set of things a Construct can do, written as the things a
 * schedule is made of: walk somewhere, work a block, place a block, use
 * things on blocks and creatures, move items, drop something, craft, wait.
 *
 * <p>Each is an {@link Action}: call {@code tick} once a tick while it's
 * current, and it says whether it's done.  {@link GoTo} drives the vanilla
 * navigator, watches that it makes progress, and falls back to its own
 * search, digging, climbing and bridging before giving up.</p>
 *
 * <p>When a piece of work can't be finished (no item, out of reach, the
 * block changed) the action completes with nothing done rather than
 * blocking the program.</p>
 */
public final class Actions {

    private Actions() {}

    /** One step.  Returns true when it has nothing left to do. */
    public interface Action {
        boolean tick(ConstructEntity c);

        /** Short phrase for the program's status, e.g. "walking to 100, 64, 200". */
        default String describe() { return ""; }

        /** Where this action would have the Construct go, or null. */
        @Nullable
        default BlockPos destination() { return null; }
    }

    /**
     * Some ground near {@code target} to stand on, within {@code radius}:
     * solid below, open at foot and head level, and as close to the mark as
     * there is.  Null when nothing close is floor.
     */
    @Nullable
    public static BlockPos standingNear(ServerLevel level, BlockPos target, int radius) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(target.offset(-radius, -radius, -radius),
                target.offset(radius, radius, radius))) {
            if (!level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) continue;
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) continue;
            if (!level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()) continue;
            double d = p.distSqr(target);
            if (d < bestD) {
                bestD = d;
                // betweenClosed hands back one mutable position, so the kept one must be copied.
                // Ties keep the first found.
                best = p.immutable();
            }
        }
        return best;
    }

    // ---- movement ----

    /**
     * Walk to within {@code within} of {@code target} (measured from the
     * Construct, or from its eyes when {@code eyes}).
     *
     * <p>Paths with the vanilla navigator, but doesn't trust it blindly: it
     * repaths regularly, measures whether it is actually getting closer, and
     * when the navigator fails or it stalls it works the problem out with
     * its own {@link Pathfinder} — which climbs, swims, jumps up a step,
     * pillars and bridges with blocks it's carrying.  Miners tunnel.  As a
     * last resort it teleports to a standing spot near the target.</p>
     */
    public static class GoTo implements Action {
        private final BlockPos target;
        private final double within;
        private final boolean eyes;

        private int repath;
        private int stuck;
        private int total;
        private double lastDist = Double.MAX_VALUE;

        /** Standing spots near the mark to aim the navigator at, closest first. */
        @Nullable
        private List<BlockPos> spots;
        private int spotIndex;

        @Nullable
        private BlockPos start;
        /** Where it actually went this run, for its memory. */
        private final List<BlockPos> walked = new ArrayList<>();
        private boolean stepped;

        /** A remembered route to walk through. */
        @Nullable
        private List<BlockPos> route;
        private int routeIndex;

        /** A block being dug out of the way. */
        @Nullable
        private Break digging;

        /** Its own searched path, when the navigator wouldn't give one. */
        @Nullable
        private List<Pathfinder.Step> steps;
        private int stepIndex;
        private int stepTicks;
        /** How many times it has searched for its own way. */
        private int searches;
        /** Ticks to wait before searching again. */
        private int searchWait;
        /** How many times the navigator couldn't reach any of the spots. */
        private int walkFails;
        /** The height a pillar step of its own path started from, while one is under way. */
        private int pathPillarFrom = Integer.MIN_VALUE;
        /** How far off it was when it last searched. */
        private double searchDist = Double.MAX_VALUE;

        /** Treat this floor block as occupied when choosing where to stand. */
        @Nullable
        BlockPos notOn;

        public GoTo(BlockPos target, double within, boolean eyes) {
            this.target = target.immutable();
            this.within = within;
            this.eyes = eyes;
        }

        /** Within arm's comfortable reach — slightly inside the limit, so the hit doesn't whiff on the edge. */
        public static GoTo reach(ConstructEntity c, BlockPos block) {
            // For example, if reach were 4.5, it would walk until its eyes are within 3.9 of the
            // block's centre.
            return new GoTo(block, Worker.reach(c) - 0.6, true);
        }

        private double dist(ConstructEntity c) {
            // Distance is always taken to the block's centre, whether measured from the feet or
            // from the eyes.
            Vec3 from = eyes ? c.getEyePosition() : c.position();
            return from.distanceTo(Vec3.atCenterOf(target));
        }

        @Override
        public boolean tick(ConstructEntity c) {
            double d = dist(c);
            if (start == null) {
                start = c.blockPosition();
                // The stored route is looked up once, on the first tick. A route dropped later is
                // not looked up again by this walk.
                route = c.routes().find(start, target);
                routeIndex = 0;
            }
            // Remember where it actually walked, for its memory.
            BlockPos at = c.blockPosition();
            // A block is recorded only when it differs from the last one, so standing still
            // doesn't grow the list. The list stops growing at 4000 entries.
            if (walked.isEmpty() || !walked.get(walked.size() - 1).equals(at)) {
                if (walked.size() < 4000) walked.add(at);
            }
            if (d <= within && (notOn == null || !at.below().equals(notOn))) {
                c.getNavigation().stop();
                // Arriving by its own devices: remember the walk, so the next
                // trip this way doesn't have to work it out.
                if (route == null && !stepped && walked.size() >= 12) {
                    c.routes().remember(start, target, walked);
                }
                return true;
            }
            // It sprints only while more than 12 blocks out.
            c.brain().wantSprint(d > 12);

            // On a ladder with the mark still above: keep going up.
            if (c.onClimbable() && target.getY() - c.getBlockY()
                    - (eyes ? Math.max(0.0, within - 2.0) : 0.0) >= 1) {
                c.getNavigation().stop();
                if (getAround(c)) {
                    // Climbing keeps lastDist at its best, so time on the ladder isn't mistaken
                    // for progress or reset stuck.
                    lastDist = Math.min(lastDist, d);
                    return false;
                }
            }

            // Walking a route someone already found.
            if (route != null) {
                if (followRoute(c)) return false;
            }
            // Walking its own way: when the navigator won't take it there, work
            // out a path of its own and walk that.
            if (steps != null) {
                if (followSteps(c)) {
                    if (d < lastDist - 0.3) { lastDist = d; stuck = 0; }
                    return false;
                }
                // Its own way failed partway: look for another.
            } else if ((walkFails > 0 || stuck > 40)
                    // A few searches, and more when it has got closer since the last.
                    && (searches < 3 || d < searchDist - 3)
                    && --searchWait <= 0) {
                // Getting more than 3 blocks closer than at the last search earns three fresh
                // searches. For example, searching at 40 and then being at 36 resets the count.
                // The decrement of searchWait in the condition only runs once the earlier terms
                // hold, so the wait only counts down while a search is both wanted and allowed.
                // The first search comes at once, since the wait starts at 0.
                if (d < searchDist - 3) searches = 0;
                searchDist = d;
                WaywardCraft.LOG.debug("[construct] {} looking for a way to {} (walk fails {}, stuck {})",
                        c.getName().getString(), target.toShortString(), walkFails, stuck);
                // At least 60 ticks pass between searches.
                searchWait = 60;
                searches++;
                steps = Pathfinder.find(c, target, within, eyes);
                stepIndex = 0;
                stepTicks = 0;
                if (steps != null) {
                    WaywardCraft.LOG.debug("[construct] {} worked out a way of {} steps to {}",
                            c.getName().getString(), steps.size(), target.toShortString());
                    stuck = 0;
                    return false;
                }
            }

            if (--repath <= 0 || c.getNavigation().isDone()) {
                repath = 40;
                plan(c);
            }
            total++;
            // lastDist is the best distance so far, not the last one. A tick only counts as
            // progress when it beats that best by more than 0.3, so pacing back and forth still
            // adds to stuck.
            if (d < lastDist - 0.3) {
                lastDist = d;
                stuck = 0;
            } else {
                stuck++;
            }
            // Its own searches haven't worked either: climb, pillar or bridge
            // toward the mark directly.
            if (stuck > 60 && stuck <= 260 && searches >= 3 && steps == null
                    && getAround(c)) {
                // This is reached only while stuck is between 61 and 260, after three searches,
                // and with no searched path in hand.
                return false;
            }
            // Walking onward and finding it can't: tunnel.
            if (stuck > 30 && tunnels(c)) {
                // While the dig moves along, stuck is capped at 100 and total at 1200. Stuck stays
                // above 30, so tunnelling carries on, but it can't reach the give-up at 200. Total
                // keeps room below the 4800 limit in case tunnelling stops. A Construct that
                // tunnels takes this branch whenever stuck passes 30, so it never reaches the
                // teleport below. It gives up instead.
                if (tunnel(c)) {
                    // Digging measures itself, not the steps.
                    stuck = Math.min(stuck, 100);
                    total = Math.min(total, 1200);
                } else if (stuck > 200) {
                    c.getNavigation().stop();
                    return true;
                }
            } else if (stuck > 400 || total > 4800) {
                // Last resort: move to a place to stand near the mark.
                BlockPos spot = standingNear((ServerLevel) c.level(), target, 3);
                // Nothing standable within 3 blocks of the mark: the action ends with the walk
                // undone.
                if (spot == null) return true; // Nowhere near to stand: give up.
                ((ServerLevel) c.level()).sendParticles(ParticleTypes.SMOKE,
                        c.getX(), c.getY() + 1, c.getZ(), 12, 0.3, 0.6, 0.3, 0.02);
                c.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
                c.getNavigation().stop();
                // A teleported trip is marked as stepped so it is never remembered as a route.
                // Clearing spots makes the next plan choose approaches again from the new place.
                stepped = true;
                stuck = 0;
                total = 0;
                lastDist = Double.MAX_VALUE;
                spots = null;
            }
            return false;
        }

        /** The height a jump-and-place pillar started from, while one is under way. */
        private int pillarFrom = Integer.MIN_VALUE;
        private int pillarTicks;

        private int bridgeWait;
        /** A climbable it knows is near, and whether it already looked for one. */
        @Nullable
        private BlockPos ladder;
        private boolean ladderLooked;

        /**
         * Getting past what is in the way: when the mark is well above, it
         * climbs a ladder, hangs one, or pillars up; otherwise it bridges
         * toward it.  Returns true while it is busy doing so.
         */
        private boolean getAround(ConstructEntity c) {
            ServerLevel level = (ServerLevel) c.level();
            BlockPos feet = c.blockPosition();
            // When measuring from the eyes, reach covers part of the climb. For example, with
            // within 4.4 and the mark 5 blocks up, the rise is 5 − 2.4 = 2.6. Under 1.5 the mark
            // counts as level, and it bridges instead.
            double rise = target.getY() - feet.getY() - (eyes ? Math.max(0.0, within - 2.0) : 0.0);
            if (rise < 1.5) return bridge(c, level, feet);
            if (digging != null) {
                if (digging.tick(c)) digging = null;
                return true;
            }
            if (c.onClimbable()) {
                extendLadder(c, level, feet);
                // extendLadder may have just started a dig overhead. It doesn't jump into that
                // block while it's being cleared.
                if (digging != null) return true;
                // Climb: push up, and hold still sideways.
                c.getJumpControl().jump();
                Vec3 v = c.getDeltaMovement();
                // Sideways motion is damped to 30% so it doesn't slide off the ladder, and upward
                // speed is kept at least 0.2.
                c.setDeltaMovement(v.x * 0.3, Math.max(v.y, 0.2), v.z * 0.3);
                return true;
            }
            // Look once for a ladder nearby, and walk to it.
            if (!ladderLooked) {
                ladderLooked = true;
                // The search runs only once per GoTo. A climbable placed later is not found by it.
                ladder = ladderNear(level, feet, 12);
            }
            // Re-checked every tick, so a ladder broken meanwhile stops being a goal.
            if (ladder != null && level.getBlockState(ladder).is(BlockTags.CLIMBABLE)) {
                if (c.getNavigation().isDone()) {
                    c.getNavigation().moveTo(ladder.getX() + 0.5, ladder.getY(),
                            ladder.getZ() + 0.5, 1.0);
                }
                return true;
            }
            // Carrying ladders and with a wall beside: hang one.
            if (Worker.count(c, s -> s.is(Items.LADDER)) > 0) {
                if (startLadder(c, level, feet)) return true;
            }
            // No ladder: jump and place a block underneath.
            if (pillar(c, level, feet)) return true;
            return bridge(c, level, feet);
        }

        @Nullable
        private static Direction wallBeside(ServerLevel level, BlockPos at) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos wall = at.relative(d);
                // The first horizontal side, in the platform's plane order, whose face toward at
                // is sturdy.
                if (level.getBlockState(wall).isFaceSturdy(level, wall, d.getOpposite())) return d;
            }
            return null;
        }

        /** Hang a ladder at {@code at} against the wall to the {@code wallSide}. */
        private static boolean hangLadder(ConstructEntity c, ServerLevel level,
                                          BlockPos at, Direction wallSide) {
            if (!level.getBlockState(at).canBeReplaced()) return false;
            if (!Worker.wield(c, s -> s.is(Items.LADDER))) return false;
            BlockPos wall = at.relative(wallSide);
            Direction face = wallSide.getOpposite();
            c.swing(InteractionHand.MAIN_HAND);
            // It clicks the wall face that looks toward at, at that face's centre. Success is
            // judged by whether a climbable now stands there.
            Worker.useOn(c, wall, face, new Vec3(
                    0.5 + 0.5 * face.getStepX(), 0.5, 0.5 + 0.5 * face.getStepZ()));
            return level.getBlockState(at).is(BlockTags.CLIMBABLE);
        }

        /** Standing off a ladder with a wall beside the feet and the head: start one. */
        private boolean startLadder(ConstructEntity c, ServerLevel level, BlockPos feet) {
            if (level.getBlockState(feet).is(BlockTags.CLIMBABLE)) return false;
            Direction side = wallBeside(level, feet);
            // Only the feet-level wall is used for the ladder. The head-level check accepts a wall
            // on any side.
            if (side == null || wallBeside(level, feet.above()) == null) return false;
            // A dig overhead has just started: report busy so the next tick runs it through the
            // digging branch before hanging anything.
            if (!clearAbove(c, level, feet)) return true;
            c.getNavigation().stop();
            return hangLadder(c, level, feet, side);
        }

        /** Going up: another ladder goes in right above the one being stood on, when there's a wall for it. */
        private void extendLadder(ConstructEntity c, ServerLevel level, BlockPos feet) {
            if (!clearAbove(c, level, feet)) return;
            BlockPos above = feet.above();
            if (level.getBlockState(above).is(BlockTags.CLIMBABLE)) return;
            Direction side = wallBeside(level, above);
            if (side != null && Worker.count(c, s -> s.is(Items.LADDER)) > 0) {
                hangLadder(c, level, above, side);
            }
        }

        /**
         * A miner with a tool starts digging out a solid block over its head
         * when it may; false while that dig has just been started, true
         * otherwise.
         */
        private boolean clearAbove(ConstructEntity c, ServerLevel level, BlockPos feet) {
            // The block above the head of a two-tall body. An open space or a climbable counts as
            // clear.
            BlockPos head = feet.above(2);
            BlockState st = level.getBlockState(head);
            if (st.getCollisionShape(level, head).isEmpty()
                    || st.is(BlockTags.CLIMBABLE)) return true;
            // Blocks with a block entity, or next to fluid, are never dug here.
            if (tunnels(c) && Worker.breakable(level, head, st)
                    && level.getBlockEntity(head) == null && !nearFluid(level, head)
                    && Worker.mayBreak(c, head)) {
                digging = new Break(head, false, null);
                // False is returned only when a dig has just been queued in digging.
                return false;
            }
            return true;
        }

        private boolean pillar(ConstructEntity c, ServerLevel level, BlockPos feet) {
            if (pillarFrom == Integer.MIN_VALUE) {
                // Only with scaffold in the pack, from the ground, and when the
                // block above its head is clear.
                if (Worker.count(c, Worker::isScaffold) == 0 || !c.onGround()) return false;
                // Jumping needs the block above the head to be open.
                if (!level.getBlockState(feet.above(2))
                        .getCollisionShape(level, feet.above(2)).isEmpty()) {
                    return false;
                }
                c.getNavigation().stop();
                c.getJumpControl().jump();
                // The height of the jump's start is remembered. The new block goes into the cell
                // the feet left.
                pillarFrom = feet.getY();
                pillarTicks = 0;
                return true;
            }
            pillarTicks++;
            // It uses the column it is over now, so drifting during the jump moves where the block
            // lands.
            BlockPos base = new BlockPos(feet.getX(), pillarFrom, feet.getZ());
            // It places only once the body is a full block up and the old foot cell is still open.
            // Clicking the top of the block below fills that cell.
            if (c.getY() >= pillarFrom + 1 && level.getBlockState(base).canBeReplaced()) {
                if (Worker.wield(c, Worker::isScaffold)) {
                    c.swing(InteractionHand.MAIN_HAND);
                    Worker.useOn(c, base.below(), Direction.UP, new Vec3(0.5, 1, 0.5));
                    // The placed block is noted as temporary.
                    c.brain().noteTemp(base);
                }
                pillarFrom = Integer.MIN_VALUE;
            } else if (pillarTicks > 14) {
                // 14 ticks without rising a block is taken as a failed jump. The next call may
                // jump again.
                pillarFrom = Integer.MIN_VALUE; // never got high enough: give up on it
            }
            return true;
        }

        /**
         * Laying a stepping stone in the mark's direction when there is
         * nothing to walk on ahead: only ever one block ahead, level with
         * the floor it stands on.
         */
        private boolean bridge(ConstructEntity c, ServerLevel level, BlockPos feet) {
            // Between placements it waits 8 ticks so it can walk onto the new block, and counts as
            // busy meanwhile.
            if (--bridgeWait > 0) return true;
            int dx = target.getX() - feet.getX();
            int dz = target.getZ() - feet.getZ();
            // Straight above or below the mark there is no direction to bridge in.
            if (dx == 0 && dz == 0) return false;
            // The longer axis wins, and a tie goes to east or west.
            Direction dir = Math.abs(dx) >= Math.abs(dz)
                    ? (dx > 0 ? Direction.EAST : Direction.WEST)
                    : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
            BlockPos front = feet.relative(dir);
            // Only for a gap in the floor ahead.
            if (!level.getBlockState(front.below()).getCollisionShape(level, front.below()).isEmpty()) return false;
            // Room to walk into ahead.
            if (!level.getBlockState(front).getCollisionShape(level, front).isEmpty()
                    || !level.getBlockState(front.above()).getCollisionShape(level, front.above()).isEmpty()) {
                return false;
            }
            // It needs something solid underfoot to click against and a scaffold block in hand.
            if (level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
                    || !Worker.wield(c, Worker::isScaffold)) {
                return false;
            }
            c.getNavigation().stop();
            c.swing(InteractionHand.MAIN_HAND);
            // Clicking the side of the block underfoot puts the new block at front.below(). The
            // hit is the centre of that face: for east it is (1.0, 0.5, 0.5).
            Worker.useOn(c, feet.below(), dir, new Vec3(
                    0.5 + 0.5 * dir.getStepX(), 0.5, 0.5 + 0.5 * dir.getStepZ()));
            c.brain().noteTemp(front.below());
            // Walk out over it.
            c.getMoveControl().setWantedPosition(front.getX() + 0.5, front.getY(),
                    front.getZ() + 0.5, 0.8);
            bridgeWait = 8;
            return true;
        }

        @Nullable
        private static BlockPos ladderNear(ServerLevel level, BlockPos feet, int r) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            // It only looks one block above and below the feet: 25 × 3 × 25 blocks when r is 12.
            for (BlockPos p : BlockPos.betweenClosed(
                    feet.offset(-r, -1, -r), feet.offset(r, 1, r))) {
                if (!level.getBlockState(p).is(BlockTags.CLIMBABLE)) continue;
                double d = p.distSqr(feet);
                if (d < bestD) { bestD = d; best = p.immutable(); }
            }
            return best;
        }

        /** Walking a remembered route; false when there is none left. */
        private boolean followRoute(ConstructEntity c) {
            if (routeIndex >= route.size()) { route = null; return false; }
            BlockPos next = route.get(routeIndex);
            // A route point counts as reached within 1.6 blocks of its bottom centre. Each point
            // reached resets stuck.
            if (c.position().distanceToSqr(Vec3.atBottomCenterOf(next)) < 1.6 * 1.6) {
                routeIndex++;
                stuck = 0;
                return true;
            }
            if (c.getNavigation().isDone() || --repath <= 0) {
                repath = 30;
                c.getNavigation().moveTo(next.getX() + 0.5, next.getY(), next.getZ() + 0.5, 1.0);
            }
            // A route it can't follow any more: forget it.
            if (stuck > 60) {
                // Sixty ticks without reaching the next point drops the route from memory too, not
                // just from this walk.
                c.routes().forget(start, target);
                route = null;
                stuck = 0;
                return false;
            }
            return true;
        }

        private static boolean tunnels(ConstructEntity c) {
            // Only miners tunnel, and only while carrying a usable pickaxe or shovel.
            return c.orders().job == ConstructOrders.Job.MINER
                    && Worker.count(c, s -> (s.is(ItemTags.PICKAXES) || s.is(ItemTags.SHOVELS))
                    && Worker.usable(s)) > 0;
        }

        /**
         * Dig toward the mark: the next blocks that way, or the ones above or
         * below when the way is up or down.  Digs come one at a time.
         */
        private boolean tunnel(ConstructEntity c) {
            if (digging != null) {
                if (digging.tick(c)) digging = null;
                return true;
            }
            ServerLevel level = (ServerLevel) c.level();
            BlockPos feet = c.blockPosition();
            int dx = target.getX() - feet.getX();
            int dz = target.getZ() - feet.getZ();
            int dy = target.getY() - feet.getY();
            // Ties and zero offsets go east or south. For example, with dx 5 and dz 2 it tries
            // east, then south. With dx 5 and dz 0 it tries east only, since the side check skips
            // an axis with no offset.
            Direction main = Math.abs(dx) >= Math.abs(dz)
                    ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                    : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
            Direction side = Math.abs(dx) >= Math.abs(dz)
                    ? (dz >= 0 ? Direction.SOUTH : Direction.NORTH)
                    : (dx >= 0 ? Direction.EAST : Direction.WEST);
            // Along the longer axis first, then sideways when the other axis
            // still has some way to go.
            for (Direction dir : new Direction[]{main, side}) {
                if (dir == side && (dir == main || (dir.getAxis() == Direction.Axis.X ? dx == 0 : dz == 0))) continue;
                Boolean r = tunnelToward(c, level, feet, dir, dx, dz, dy);
                // Null means that way is barred by fluid or permission. A direction that returns
                // true ends the try. Both barred gives false.
                if (r != null) return r;
            }
            return false;
        }

        /**
         * One direction's tunnel, or null when the way is blocked by something
         * it won't dig (so {@link #tunnel} may try the other one).
         */
        @Nullable
        private Boolean tunnelToward(ConstructEntity c, ServerLevel level, BlockPos feet,
                                     Direction dir, int dx, int dz, int dy) {
            BlockPos front = feet.relative(dir);
            List<BlockPos> cut = new ArrayList<>();
            // Straight above or below the mark, it cuts the floor, or the block over its head when
            // the mark is more than a block up. Within a block of height there is nothing to cut.
            if (dx == 0 && dz == 0) {
                if (dy < 0) cut.add(feet.below());
                else if (dy > 1) cut.add(feet.above(2));
            } else if (dy < -1) {
                // Going down: a stair-step opening ahead, from one below the floor up to head
                // height.
                cut.add(front.below());
                cut.add(front);
                cut.add(front.above());
            } else if (dy > 1) {
                // Going up: headroom above itself, and a two-high opening one block up ahead to
                // jump into.
                cut.add(feet.above(2));
                cut.add(front.above());
                cut.add(front.above(2));
            } else {
                cut.add(front);
                cut.add(front.above());
            }
            for (BlockPos p : cut) {
                BlockState st = level.getBlockState(p);
                // Open spaces, climbables, unbreakable blocks and block entities are passed over.
                // They neither stop the tunnel nor get dug.
                if (st.is(BlockTags.CLIMBABLE)
                        || st.getCollisionShape(level, p).isEmpty()
                        || !Worker.breakable(level, p, st)
                        || level.getBlockEntity(p) != null) {
                    continue;
                }
                if (nearFluid(level, p) || !Worker.mayBreak(c, p)) {
                    // Next to fluid, or not allowed: not this way.
                    return null;
                }
                // Only the first block in list order is dug per call. The rest come on later
                // calls.
                digging = new Break(p, false, null);
                return true;
            }
            // Nothing to cut that way: steer at it and walk.
            if (dx != 0 || dz != 0) {
                c.getMoveControl().setWantedPosition(front.getX() + 0.5,
                        front.getY() + (dy > 1 ? 1 : 0), front.getZ() + 0.5, 1.0);
            }
            // Jumping when the mark is more than a block up gets it onto the raised opening.
            if (dy > 1) c.getJumpControl().jump();
            return true;
        }

        private static boolean nearFluid(ServerLevel level, BlockPos p) {
            // It checks all six neighbours, so fluid above or below also counts.
            for (Direction d : Direction.values()) {
                if (!level.getFluidState(p.relative(d)).isEmpty()) return true;
            }
            return false;
        }

        /**
         * Choose how to move this time: aim the navigator at the floor around
         * the mark rather than the mark alone, trying a few spots each time;
         * when none can be reached, head toward the mark itself and count it
         * as a failure.
         */
        private void plan(ConstructEntity c) {
            PathNavigation nav = c.getNavigation();
            if (spots == null || spotIndex >= spots.size()) {
                spots = approaches(c);
                spotIndex = 0;
            }
            // At most four spots are tried per call. spotIndex carries over, so the next plan
            // resumes where this one stopped, and a fresh list is built only once all are used.
            for (int tries = 0; tries < 4 && spotIndex < spots.size(); tries++) {
                // Accuracy 0 asks for a path to the spot itself. The fallback below allows
                // stopping 1 block short of the mark.
                Path path = nav.createPath(spots.get(spotIndex), 0);
                if (path != null && path.canReach()) {
                    nav.moveTo(path, 1.0);
                    return;
                }
                spotIndex++;
            }
            // Nowhere reachable: one try at the mark itself.
            Path near = nav.createPath(target, 1);
            if (near != null) nav.moveTo(near, 1.0);
            // Every plan that falls back counts as a failure, which lets the searches above start.
            walkFails++;
        }

        /**
         * Walking its own searched path: clears what the step needs broken,
         * places what it needs placed, then steps to the next mark.  False
         * when the path is finished or has failed.
         */
        private boolean followSteps(ConstructEntity c) {
            if (steps == null || stepIndex >= steps.size()) {
                steps = null;
                return false;
            }
            ServerLevel level = (ServerLevel) c.level();
            Pathfinder.Step s = steps.get(stepIndex);
            // A single step gets 120 ticks. Past that, the whole searched path is dropped and a
            // new search may follow.
            if (++stepTicks > 120) {
                WaywardCraft.LOG.debug("[construct] {} lost its way at step {} ({} to {})",
                        c.getName().getString(), stepIndex, s.move(), s.to().toShortString());
                steps = null;
                return false;
            }
            // The navigator is stopped so that it doesn't fight the direct movement orders below.
            c.getNavigation().stop();
            if (digging != null) {
                if (digging.tick(c)) digging = null;
                return true;
            }
            // Clear the step's blocks first.
            for (BlockPos b : s.breaks()) {
                BlockState st = level.getBlockState(b);
                if (!st.getCollisionShape(level, b).isEmpty()
                        && !st.is(BlockTags.CLIMBABLE)) {
                    // Breaks are done one at a time and all come before any movement for the step.
                    digging = new Break(b, false, null);
                    return true;
                }
            }
            BlockPos feet = c.blockPosition();
            Vec3 at = Vec3.atBottomCenterOf(s.to());
            switch (s.move()) {
                case PILLAR -> {
                    // pathPillarFrom is kept apart from pillarFrom, so a pillar in getAround and
                    // one in a searched path don't share state.
                    if (pathPillarFrom == Integer.MIN_VALUE) {
                        // Centre over the block first, so the placed block
                        // lands underneath.
                        if (!c.onGround()) return true;
                        double ox = c.getX() - (feet.getX() + 0.5);
                        double oz = c.getZ() - (feet.getZ() + 0.5);
                        // 0.0225 is 0.15 squared: the body must be within 0.15 of the block
                        // centre. After 30 ticks of trying, it is set there directly.
                        if (ox * ox + oz * oz > 0.0225) {
                            c.getMoveControl().setWantedPosition(
                                    feet.getX() + 0.5, c.getY(), feet.getZ() + 0.5, 0.6);
                            if (stepTicks > 30) c.setPos(feet.getX() + 0.5, c.getY(), feet.getZ() + 0.5);
                            return true;
                        }
                        c.getJumpControl().jump();
                        pathPillarFrom = feet.getY();
                        return true;
                    }
                    BlockPos base = s.place();
                    if (base != null && c.getY() >= pathPillarFrom + 1
                            && level.getBlockState(base).canBeReplaced()) {
                        // Without a scaffold block the rest of the path can't be built, so the
                        // whole path is dropped.
                        if (!Worker.wield(c, Worker::isScaffold)) { steps = null; pathPillarFrom = Integer.MIN_VALUE; return false; }
                        c.swing(InteractionHand.MAIN_HAND);
                        Worker.useOn(c, base.below(), Direction.UP, new Vec3(0.5, 1, 0.5));
                        c.brain().noteTemp(base);
                    }
                    // The step is done once it stands at or above the step's height. Standing on
                    // the ground for 20 ticks without that clears the pillar so it jumps again.
                    if (c.onGround() && c.getBlockY() >= s.to().getY()) {
                        pathPillarFrom = Integer.MIN_VALUE;
                        stepIndex++;
                        stepTicks = 0;
                    } else if (c.onGround() && stepTicks > 20) {
                        pathPillarFrom = Integer.MIN_VALUE;
                    }
                    return true;
                }
                case BRIDGE -> {
                    BlockPos place = s.place();
                    if (place != null && level.getBlockState(place).canBeReplaced()) {
                        // The face to click is the side of the floor block nearest the direction
                        // of the step.
                        Direction dir = Direction.getNearest(
                                s.to().getX() - feet.getX(), 0.0F, s.to().getZ() - feet.getZ());
                        if (!Worker.wield(c, Worker::isScaffold)) { steps = null; return false; }
                        c.swing(InteractionHand.MAIN_HAND);
                        Worker.useOn(c, feet.below(), dir, new Vec3(
                                0.5 + 0.5 * dir.getStepX(), 0.5, 0.5 + 0.5 * dir.getStepZ()));
                        c.brain().noteTemp(place);
                        // After placing, it waits a tick. Once the block is there, this case goes
                        // on to the walk below, since arrow cases never fall through.
                        return true;
                    }
                }
                case CLIMB_UP, SWIM_UP -> {
                    c.getJumpControl().jump();
                    Vec3 v = c.getDeltaMovement();
                    // Climbing or swimming up halves the sideways speed and keeps upward speed at
                    // least 0.2.
                    c.setDeltaMovement(v.x * 0.5, Math.max(v.y, 0.2), v.z * 0.5);
                }
                default -> {}
            }
            c.getMoveControl().setWantedPosition(at.x, at.y, at.z, 1.0);
            double hx = c.getX() - at.x;
            double hz = c.getZ() - at.z;
            // An uphill step: jump it.
            if (s.move() == Pathfinder.Move.ASCEND && c.onGround() && hx * hx + hz * hz < 1.6 * 1.6) {
                // It jumps an uphill step once within 1.6 blocks of it horizontally, and only from
                // the ground.
                c.getJumpControl().jump();
            }
            // A step counts as reached within 0.45 of its centre and 0.6 of its height.
            if (hx * hx + hz * hz < 0.45 * 0.45 && Math.abs(c.getY() - s.to().getY()) < 0.6) {
                stepIndex++;
                stepTicks = 0;
            }
            return true;
        }

        /** The floor around the mark worth approaching, closest first. */
        private List<BlockPos> approaches(ConstructEntity c) {
            ServerLevel level = (ServerLevel) c.level();
            // For example, with within 3.9, r is 5 and the scan covers 11 × 12 × 11 blocks. It
            // reaches one further down because the floor sits below the mark.
            int r = (int) Math.ceil(within) + 1;
            // In eyes mode each spot is judged from eye height, as dist does.
            double eye = eyes ? c.getEyeHeight() : 0.0;
            List<BlockPos> out = new ArrayList<>();
            for (BlockPos p : BlockPos.betweenClosed(
                    target.offset(-r, -r - 1, -r), target.offset(r, r, r))) {
                Vec3 at = new Vec3(p.getX() + 0.5, p.getY() + eye, p.getZ() + 0.5);
                if (at.distanceTo(Vec3.atCenterOf(target)) > within) continue;
                if (!standable(level, p, c)) continue;
                // Not on the block it was told to keep off.
                if (notOn != null && p.below().equals(notOn)) continue;
                out.add(p.immutable());
            }
            BlockPos from = c.blockPosition();
            // The list is sorted by distance from the Construct, not from the mark, and only the
            // 24 nearest are kept.
            out.sort(Comparator.comparingDouble(p -> p.distSqr(from)));
            return out.size() > 24 ? new ArrayList<>(out.subList(0, 24)) : out;
        }

        @Override public String describe() { return "walking to " + target.toShortString(); }
        @Override public BlockPos destination() { return target; }
    }

    /** A block a Construct can stand in: ground it can stand on below, open at feet and head, no fluid. */
    static boolean standable(ServerLevel level, BlockPos p, ConstructEntity c) {
        BlockPos below = p.below();
        // This is looser than standingNear, which wants a sturdy top face. Here anything the
        // Construct can stand on will do, but fluid at the feet rules a spot out.
        if (!level.getBlockState(below).entityCanStandOn(level, below, c)) return false;
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                && level.getFluidState(p).isEmpty();
    }

    /**
     * Stand in reach of a block and break it.  Paces the work by the
     * Construct's tool speed and shows crack progress while it works.
     * With {@code notOn} it won't break the block it is standing on; it
     * steps off first.
     */
    public static final class Break implements Action {
        private final BlockPos pos;
        private final boolean far;
        @Nullable
        private final Predicate<BlockState> still;
        private float progress;
        private int ticks;
        private boolean walked;
        /** Whether it must step off the block it breaks. */
        private final boolean notOn;
        @Nullable
        private GoTo walk;

        public Break(BlockPos pos, boolean far, @Nullable Predicate<BlockState> still) {
            this(pos, far, still, false);
        }

        public Break(BlockPos pos, boolean far, @Nullable Predicate<BlockState> still,
                     boolean notOn) {
            this.pos = pos.immutable();
            this.far = far;
            this.still = still;
            this.notOn = notOn;
        }

        /** Standing on the block it is about to remove is never standing in reach of it. */
        private boolean onIt(ConstructEntity c) {
            return notOn && c.getBlockStateOn().getBlock() != Blocks.AIR
                    && c.blockPosition().below().equals(pos);
        }

        @Override
        public boolean tick(ConstructEntity c) {
            ServerLevel level = (ServerLevel) c.level();
            BlockState state = level.getBlockState(pos);
            // These checks run every tick, so a block already gone, changed, or no longer allowed
            // ends the break as done.
            if (!Worker.breakable(level, pos, state)
                    || (still != null && !still.test(state))
                    || !Worker.mayBreak(c, pos)) {
                return true;
            }
            if (!walked) {
                // A far break only needs the column in horizontal reach.
                boolean close = (far ? horizontal(c, pos) <= Worker.reach(c) : Worker.inReach(c, pos)) && !onIt(c);
                if (!close) {
                    if (walk == null) {
                        // Far: walk beside the column at its own height.
                        walk = far
                                ? new GoTo(new BlockPos(pos.getX(), (int) Math.floor(c.getY()), pos.getZ()), 2.5, false)
                                : GoTo.reach(c, pos);
                        // With notOn, the walk's approach spots skip the top of the block itself.
                        if (notOn) walk.notOn = pos;
                    }
                    if (!walk.tick(c)) return false;
                    // After the walk, a far break allows one extra block of reach. Still out of
                    // reach, or standing on it, ends the action unbroken.
                    if ((far ? !(horizontal(c, pos) <= Worker.reach(c) + 1) : !Worker.inReach(c, pos)) || onIt(c)) return true;
                }
                walked = true;
                // The tool is chosen once, on arrival.
                Worker.wieldBestFor(c, state);
            }
            c.getLookControl().setLookAt(Vec3.atCenterOf(pos));
            // It swings every 5 ticks.
            if (ticks++ % 5 == 0) c.swing(InteractionHand.MAIN_HAND);
            progress += Worker.progress(c, pos);
            // Crack stages run 0 to 9. For example, progress 0.55 shows stage 5.
            level.destroyBlockProgress(c.getId(), pos, Math.min(9, (int) (progress * 10)));
            // At 1200 ticks, a minute at 20 ticks a second, the block goes regardless of progress.
            if (progress >= 1f || ticks > 1200) {
                Worker.destroy(c, pos);
                return true;
            }
            return false;
        }

        @Override public String describe() { return "breaking a block at " + pos.toShortString(); }
        @Override public BlockPos destination() { return pos; }
    }

    /** Horizontal distance from a Construct to a block's column. */
    private static double horizontal(ConstructEntity c, BlockPos pos) {
        double dx = c.getX() - (pos.getX() + 0.5);
        double dz = c.getZ() - (pos.getZ() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Use the held item, or a bare hand, on a block in reach: a lever, a button, a trapdoor. */
    public static class UseOn implements Action {
        private final BlockPos pos;
        private final Direction face;
        private final Vec3 hit;
        @Nullable
        private final Predicate<ItemStack> item;
        @Nullable
        private GoTo walk;

        public UseOn(BlockPos pos, Direction face, Vec3 hit, @Nullable Predicate<ItemStack> item) {
            this.pos = pos.immutable();
            this.face = face;
            this.hit = hit;
            this.item = item;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            if (!Worker.inReach(c, pos)) {
                if (walk == null) walk = GoTo.reach(c, pos);
                if (!walk.tick(c)) return false;
                if (!Worker.inReach(c, pos)) return true;
            }
            // No tool at all when none is asked for: a bare hand.
            if (item == null) {
                Worker.emptyHand(c);
            } else if (!Worker.wield(c, item)) {
                // The asked-for item is not carried: done without using anything.
                return true;
            }
            c.getLookControl().setLookAt(Vec3.atCenterOf(pos));
            c.swing(InteractionHand.MAIN_HAND);
            Worker.useOn(c, pos, face, hit);
            return true;
        }

        @Override public String describe() { return "working at " + pos.toShortString(); }
    }

    /**
     * Set a block in reach: take the items from the pack and put the state
     * in the world.  Done at once when the block is already there, or can't
     * be placed.
     *
     * When something is in the way it waits a while; when that something is
     * the Construct itself, it steps aside first.
     */
    public static final class Place implements Action {
        private final BlockPos pos;
        private final BlockState state;
        private final BuildItems.Need need;
        @Nullable
        private GoTo walk;
        private int waited;

        public Place(BlockPos pos, BlockState state, BuildItems.Need need) {
            this.pos = pos.immutable();
            this.state = state;
            this.need = need;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            ServerLevel level = (ServerLevel) c.level();
            if (!Worker.inReach(c, pos)) {
                if (walk == null) walk = GoTo.reach(c, pos);
                if (!walk.tick(c)) return false;
                if (!Worker.inReach(c, pos)) return true;
            }
            BlockState here = level.getBlockState(pos);
            if (BuildItems.matches(here, state)) return true;
            // A spot that is filled, or not allowed, ends the action without taking items.
            if (!here.canBeReplaced() || !Worker.mayPlace(c, pos)) return true;
            // Something is in the space the block would fill.
            if (!level.isUnobstructed(state, pos, CollisionContext.empty())) {
                // The Construct's own box only triggers a walk to ground near a point 2 blocks
                // east. The wait counts ticks obstructed, and after 60 it gives up.
                if (c.getBoundingBox().intersects(new AABB(pos))) {
                    // Standing in the place it is trying to build: walk off.
                    BlockPos aside = standingNear(level, pos.offset(2, 0, 0), 2);
                    if (aside != null) {
                        c.getNavigation().moveTo(aside.getX() + 0.5, aside.getY(),
                                aside.getZ() + 0.5, 1.0);
                    }
                }
                // Give it a few seconds to clear, then give up.
                return ++waited > 60;
            }
            ItemStack taken = Worker.take(c, s -> BuildItems.plain(s, need.item()), need.count());
            // A short take is handed back whole, so no part of a need is spent.
            if (taken.getCount() < need.count()) {
                Worker.giveOrDrop(c, taken);
                return true;
            }
            c.getLookControl().setLookAt(Vec3.atCenterOf(pos));
            c.swing(InteractionHand.MAIN_HAND);
            // Flag 3 updates the neighbours and sends the change to clients.
            level.setBlock(pos, state, 3);
            // setPlacedBy is given a one-item copy, so the block's set-up sees a single item.
            state.getBlock().setPlacedBy(level, pos, state, c, taken.copyWithCount(1));
            SoundType sound = state.getSoundType(level, pos, c);
            level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1) / 2, sound.getPitch() * 0.8f);
            level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(c, state));
            // Whatever the need yields beyond the block goes back to the pack or is dropped.
            ItemStack back = BuildItems.leftover(need);
            if (!back.isEmpty()) Worker.giveOrDrop(c, back);
            ConstructSkillTrees.earn(c, 0.3);
            return true;
        }

        @Override public String describe() { return "building at " + pos.toShortString(); }
        @Override public BlockPos destination() { return pos; }
    }

    /**
     * A run of placements in one action: walk to the first, then set up to
     * {@code hands} of those in reach each time, with a short pause between.
     */
    public static final class PlaceMany implements Action {
        private final List<Place> todo;
        private final int hands;
        private final String what;
        private int cooldown;

        /** @param hands how many placements one go may set. */
        public PlaceMany(List<Place> todo, int hands, String what) {
            this.todo = new ArrayList<>(todo);
            // At least one placement per go.
            this.hands = Math.max(1, hands);
            this.what = what;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            if (todo.isEmpty()) return true;
            if (cooldown > 0) { cooldown--; return false; }
            Place head = todo.get(0);
            if (!Worker.inReach(c, head.pos)) {
                // Walk to the first piece of work.
                if (head.tick(c)) todo.remove(0);
                // When the first piece is out of reach, only it is ticked, which walks there. Its
                // failing counts as done, so a stuck piece is dropped rather than holding up the
                // run.
                return todo.isEmpty();
            }
            int placed = 0;
            Iterator<Place> it = todo.iterator();
            while (it.hasNext() && placed < hands) {
                Place p = it.next();
                if (!Worker.inReach(c, p.pos)) continue;
                // A Place that gave up also returns true and counts toward the limit.
                if (p.tick(c)) { it.remove(); placed++; }
            }
            if (placed == 0 && head.tick(c)) todo.remove(head);
            // A short pause before the next go.
            cooldown = 2;
            // After the pause of 2, a go happens every third tick.
            return todo.isEmpty();
        }

        @Override public String describe() { return what + " (" + todo.size() + " to go)"; }
        @Override public BlockPos destination() { return todo.isEmpty() ? null : todo.get(0).pos; }
    }

    /** Right-click with a held item (eat, drink, throw). */
    public static final class Use implements Action {
        private final Predicate<ItemStack> item;

        public Use(Predicate<ItemStack> item) {
            this.item = item;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            if (Worker.wield(c, item)) {
                c.swing(InteractionHand.MAIN_HAND);
                Worker.use(c);
            }
            // Done after one try, whether or not the item was held.
            return true;
        }
    }

    /**
     * Open one container in reach and move items against it: put in what
     * each transfer puts in from the pack, take out what each transfer asks
     * for.  One trip, both directions.
     */
    public static final class Container implements Action {
        private final BlockPos pos;
        private final Direction face;
        private final java.util.List<Program.Transfer> transfers;
        @Nullable
        private GoTo walk;

        public Container(BlockPos pos, Direction face, java.util.List<Program.Transfer> transfers) {
            this.pos = pos.immutable();
            this.face = face;
            this.transfers = transfers;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            if (!Worker.inReach(c, pos)) {
                if (walk == null) walk = GoTo.reach(c, pos);
                if (!walk.tick(c)) return false;
                if (!Worker.inReach(c, pos)) return true;
            }
            IItemHandler h = Worker.handlerAt((ServerLevel) c.level(), pos, face);
            if (h == null) return true;
            c.getLookControl().setLookAt(Vec3.atCenterOf(pos));
            c.swing(InteractionHand.MAIN_HAND);
            for (Program.Transfer t : transfers) {
                Predicate<ItemStack> is = s -> Worker.matches(t.item(), s);
                if (t.in()) {
                    ItemStack out = Worker.take(c, is, t.count());
                    // A transfer with nothing to give is skipped. Transfers run in list order.
                    if (out.isEmpty()) continue; // Not carrying it: nothing to give.
                    // Keep what the container won't take.
                    ItemStack left = Worker.insert(h, out, t.slot());
                    // What didn't fit goes back to the pack, or drops when the pack is full.
                    if (!left.isEmpty()) Worker.giveOrDrop(c, left);
                } else {
                    // Take what it has, up to what was asked.
                    ItemStack got = Worker.extract(h, is, t.count(), t.slot());
                    if (!got.isEmpty()) Worker.giveOrDrop(c, got);
                }
            }
            return true;
        }

        @Override public String describe() { return "at a container at " + pos.toShortString(); }
    }

    // ---- items ----

    /**
     * Walk to the area's base stores and put every matching thing from the
     * pack into them, in the order {@link ContainerRules} chooses.
     */
    public static final class Deposit implements Action {
        private final ConstructOrders.Area area;
        private final Predicate<ItemStack> which;
        @Nullable
        private GoTo walk;

        public Deposit(ConstructOrders.Area area, Predicate<ItemStack> which) {
            this.area = area;
            this.which = which;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            ServerLevel level = (ServerLevel) c.level();
            List<Worker.Store> stores = Worker.stores(level, area, c.blockPosition());
            if (stores.isEmpty()) return true;
            Worker.Store first = stores.get(0);
            // Only the first store must be in reach. putAway then fills all of them.
            if (!Worker.inReach(c, first.pos())) {
                if (walk == null) walk = GoTo.reach(c, first.pos());
                if (!walk.tick(c)) return false;
                if (!Worker.inReach(c, first.pos())) return true;
            }
            c.swing(InteractionHand.MAIN_HAND);
            putAway(c, stores, which);
            return true;
        }

        /**
         * Put what the pack holds that {@code which} names into the stores, in
         * the order {@link ContainerRules} prefers; a courier earns a little
         * for every item moved.
         */
        public static void putAway(ConstructEntity c, List<Worker.Store> stores, Predicate<ItemStack> which) {
            ServerLevel level = (ServerLevel) c.level();
            ConstructPack pack = Worker.pack(c);
            for (int i = 0; i < pack.getContainerSize(); i++) {
                ItemStack s = pack.getItem(i);
                if (s.isEmpty() || !which.test(s)) continue;
                // Take it out of the pack, put what the stores won't hold back.
                ItemStack moving = pack.removeItemNoUpdate(i);
                for (Worker.Store store : ContainerRules.orderFor(level, stores, moving)) {
                    int before = moving.getCount();
                    moving = Worker.insert(store.handler(), moving, -1);
                    if (c.orders().job == ConstructOrders.Job.COURIER) {
                        // A courier earns 0.02 per item moved. For example, 64 items earn 1.28.
                        ConstructSkillTrees.earn(c, ConstructSkillTrees.DELIVERY_VALUE * (before - moving.getCount()));
                    }
                    if (moving.isEmpty()) break;
                }
                pack.setItem(i, moving);
            }
            // The pack is marked changed once, after all slots.
            pack.setChanged();
        }

        @Override public String describe() { return "putting things away at its base"; }
    }

    /**
     * Top the pack up from the area's base stores.  Takes until the pack
     * holds {@link #want} in total, across however many stores hold them,
     * and stops short silently when the stores run dry or the pack is full.
     */
    public static final class Fetch implements Action {
        private final ConstructOrders.Area area;
        private final Predicate<ItemStack> which;
        /** The most to hold, counting what the pack already holds. */
        private final int want;
        @Nullable
        private GoTo walk;

        public Fetch(ConstructOrders.Area area, Predicate<ItemStack> which, int want) {
            this.area = area;
            this.which = which;
            this.want = want;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            ServerLevel level = (ServerLevel) c.level();
            List<Worker.Store> stores = Worker.stores(level, area, c.blockPosition());
            if (stores.isEmpty()) return true;
            Worker.Store first = stores.get(0);
            if (!Worker.inReach(c, first.pos())) {
                if (walk == null) walk = GoTo.reach(c, first.pos());
                if (!walk.tick(c)) return false;
                if (!Worker.inReach(c, first.pos())) return true;
            }
            // For example, with want 32 and 20 held, up to 12 are taken. With 32 or more already
            // held, nothing is.
            int need = want - Worker.count(c, which);
            for (Worker.Store store : stores) {
                while (need > 0 && !Worker.isFull(c)) {
                    ItemStack got = Worker.extract(store.handler(), which, need, -1);
                    // An empty take means the store ran dry, so it moves on to the next one.
                    if (got.isEmpty()) break;
                    need -= got.getCount();
                    Worker.giveOrDrop(c, got);
                }
            }
            return true;
        }
    }

    // ---- combat ----

    /**
     * Set the nearest living thing of {@code type} near {@code near} as the
     * Construct's target and move on; the fighting itself is left to its
     * targeting.  Also done when there is nothing of the type about.
     */
    public static final class Attack implements Action {
        private final BlockPos near;
        private final String type;
        private int ticks;

        public Attack(BlockPos near, String type) {
            this.near = near.immutable();
            this.type = type;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            LivingEntity target = nearest(c, near, type, LivingEntity.class);
            if (target == null || ++ticks > 400) return true;
            // Done as soon as the target is set.
            c.setTarget(target);
            return true;
        }
    }

    /**
     * Right-click an entity near {@code near} of {@code type} with the
     * matching item, or a bare hand: shear the sheep, milk the cow, feed the
     * pig.  Walks close when needed; completes when there is nothing of the
     * type about, or after a while.
     */
    public static final class Interact implements Action {
        private final BlockPos near;
        private final String type;
        @Nullable
        private final Predicate<ItemStack> item;
        private int ticks;

        public Interact(BlockPos near, String type, @Nullable Predicate<ItemStack> item) {
            this.near = near.immutable();
            this.type = type;
            this.item = item;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            Entity target = nearest(c, near, type, Entity.class);
            if (target == null || ++ticks > 400) return true;
            // It re-paths every tick until within 2.5 blocks.
            if (c.distanceTo(target) > 2.5) {
                c.getNavigation().moveTo(target, 1.0);
                return false;
            }
            if (item == null) {
                Worker.emptyHand(c);
            } else if (!Worker.wield(c, item)) return true;
            c.getLookControl().setLookAt(target);
            c.swing(InteractionHand.MAIN_HAND);
            Worker.useOnEntity(c, target);
            return true;
        }
    }

    /** Nearest entity of the named type within eight blocks of a point, or null. */
    @Nullable
    private static <T extends Entity> T nearest(ConstructEntity c, BlockPos near, String type, Class<T> cls) {
        // The type is a registry name. One that doesn't parse or isn't registered finds nothing,
        // which ends the action.
        ResourceLocation rl = ResourceLocation.tryParse(type);
        EntityType<?> et = rl == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(rl).orElse(null);
        if (et == null) return null;
        // It searches an 8-block margin around the block, measures from the block's centre, and
        // leaves the Construct itself out.
        AABB box = new AABB(near).inflate(8);
        T best = null;
        double bestD = Double.MAX_VALUE;
        for (T e : c.level().getEntitiesOfClass(cls, box,
                other -> other.getType() == et && other.isAlive() && other != c)) {
            double d = e.distanceToSqr(Vec3.atCenterOf(near));
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /** Collect whatever items are loose around a point, for a while. */
    public static final class PickUp implements Action {
        private final BlockPos near;
        private final double radius;
        private int ticks;

        public PickUp(BlockPos near, double radius) {
            this.near = near.immutable();
            this.radius = radius;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            AABB box = new AABB(near).inflate(radius);
            java.util.List<ItemEntity> items = c.level().getEntitiesOfClass(
                    ItemEntity.class, box,
                    e -> e.isAlive() && !e.getItem().isEmpty());
            // Ending on an empty area, a full pack, or 400 ticks keeps the action from running
            // forever.
            if (items.isEmpty() || Worker.isFull(c) || ++ticks > 400) return true;
            ItemEntity first = items.get(0);
            for (ItemEntity e : items) {
                if (e.distanceToSqr(c) < first.distanceToSqr(c)) first = e;
            }
            if (c.distanceTo(first) > 1.8) {
                // Navigation restarts every 10 ticks, starting on the first.
                if (ticks % 10 == 1) c.getNavigation().moveTo(first, 1.0);
                return false;
            }
            // Close enough: sweep up what's around the item.
            Worker.collect(c, first.getBoundingBox().inflate(1.0), false);
            // It doesn't finish right after collecting. The next tick ends it once the area is
            // empty.
            return false;
        }

        @Override public String describe() { return "picking things up"; }
    }

    /** Throw matching items out of the pack. */
    public static final class Drop implements Action {
        private final Predicate<ItemStack> item;
        private final int count;

        public Drop(Predicate<ItemStack> item, int count) {
            this.item = item;
            this.count = count;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            // A count of zero or less still drops one.
            ItemStack out = Worker.take(c, item, Math.max(1, count));
            if (!out.isEmpty()) {
                ItemEntity e = new ItemEntity(
                        c.level(), c.getX(), c.getEyeY() - 0.3, c.getZ(), out);
                Vec3 look = c.getLookAngle().scale(0.3);
                e.setDeltaMovement(look.x, 0.1, look.z);
                // A 40-tick pickup delay stops it being picked straight back up.
                e.setPickUpDelay(40);
                c.level().addFreshEntity(e);
            }
            return true;
        }
    }

    /**
     * Craft {@code item} until the pack holds {@code count} more of it (at
     * least one), using the base stores.  Gives up quietly when a craft
     * fails, so a program step never wedges the Construct.
     */
    public static final class Craft implements Action {
        private final Item item;
        private final int count;

        public Craft(Item item, int count) {
            this.item = item;
            this.count = count;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            List<Worker.Store> stores = c.brain().baseStores();
            int before = Worker.count(c, item);
            // Only gains since the start count, at least one is made, and no more than 64 crafts
            // are attempted.
            for (int i = 0; i < 64 && Worker.count(c, item) - before < Math.max(1, count); i++) {
                if (!ConstructCrafting.craft(c, item, stores)) break;
            }
            return true;
        }
    }

    /** Stand still (let a crop grow, let the output pile up). */
    public static final class Wait implements Action {
        private int ticks;

        public Wait(int ticks) {
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ConstructEntity c) {
            // A count of zero or less ends on the first tick. Otherwise Wait(n) ends on the nth.
            return --ticks <= 0;
        }
    }

    /** Run one thing against the Construct right now and move on. */
    public static Action now(Consumer<ConstructEntity> what) {
        // Runs once and is done on its first tick.
        return c -> { what.accept(c); return true; };
    }
}
