package io.github.gartetec.waywardcraft.entity.ai;

import io.github.gartetec.waywardcraft.races.ghost.SaltWardUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * RELENTLESS PURSUIT, shared by mobs that must reach their target.
 * 
 * A wall or open air does not stop the mob; it acts on its environment instead:
 *
 * <ul>
 *   <li><b>Mine.</b> When stuck, the block in the way is broken; its hardness
 *       sets the grind time. Salt-warded blocks, bedrock, blocks with block
 *       entities and very hard blocks do not break.</li>
 *   <li><b>Bridge.</b> A drop in the way toward the target gets a dirt floor
 *       block placed over it.</li>
 *   <li><b>Pillar.</b> With the target well above and close by: jump and place
 *       dirt underneath to climb.</li>
 * </ul>
 *
 * The caller owns the bookkeeping; {@link #tick} is handed a {@link State}
 * to advance. Breaking is cumulative across ticks.
 */
public final class Relentless {
	private Relentless() {}
	
	/** Mutable bookkeeping for a relentless pursuit. Owned by the caller. */
    public static final class State {
        @Nullable BlockPos breaking;
        int progress;
        int needed;
        /** ticks without making progress — wall detector */
        int stuck;
        /** last tick's position, to measure progress */
        net.minecraft.world.phys.Vec3 last = net.minecraft.world.phys.Vec3.ZERO;
        /** pillar scaffolding: the block to fill once we've jumped above it, and ticks spent waiting */
        @Nullable BlockPos pillar;
        int pillarTicks;
    }
    
    /**
     * One relentless tick: keep breaking, pillar to climb, bridge, or break an obstacle if stuck.
     * @param mob        the pursuer
     * @param target     what it wants
     * @param s          bookkeeping state, owned by the caller
     * @param canBuild   whether the mob may place blocks (pillar and bridge)
     */
    public static void tick(Mob mob, LivingEntity target, State s, boolean canBuild) {
        if (!(mob.level() instanceof ServerLevel level) || !target.isAlive()) return;

        net.minecraft.world.phys.Vec3 pos = mob.position();
        // A squared distance of 0.0025 means the mob moved less than 0.05 blocks since the last
        // tick.
        boolean moving = pos.distanceToSqr(s.last) > 0.0025;
        s.last = pos;
        double dist = mob.distanceTo(target);
        // Within 2 blocks of the target the mob never counts as stuck, so mining does not start at
        // melee range.
        s.stuck = (moving || dist < 2) ? 0 : s.stuck + 1;

        // -- 1. Keep grinding something already in the way. --
        if (s.breaking != null) {
            BlockState state = level.getBlockState(s.breaking);
            // If the block is gone or can no longer be broken, the crack overlay is cleared with
            // -1 and the job is dropped.
            if (state.isAir() || !breakable(level, s.breaking, state)) {
                level.destroyBlockProgress(mob.getId(), s.breaking, -1);
                s.breaking = null;
                return;
            }
            mob.getLookControl().setLookAt(Vec3.atCenterOf(s.breaking));
            s.progress++;
            // The crack stage is scaled to 0–9, e.g. needed 37 with progress 19 gives stage 5.
            level.destroyBlockProgress(mob.getId(), s.breaking, (int) (10f * s.progress / s.needed));
            if (s.progress % 5 == 0) mob.swing(InteractionHand.MAIN_HAND);
            if (s.progress >= s.needed) {
                // false means the broken block drops nothing.
                level.destroyBlock(s.breaking, false, mob);
                level.destroyBlockProgress(mob.getId(), s.breaking, -1);
                s.breaking = null;
                s.stuck = 0;
            }
            return;
        }

        // -- 2. Pillar: once the jump lifts us above the start block, fill it. --
        if (s.pillar != null) {
            // The start block is filled only once the mob stands at least a full block above it.
            if (mob.getY() >= s.pillar.getY() + 1 && level.getBlockState(s.pillar).isAir()) {
                level.setBlock(s.pillar, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                s.pillar = null;
            } else if (++s.pillarTicks > 15) {
                s.pillar = null; // failed to climb; stop trying like an idiot
            }
            return;
        }

        // Pillaring needs the target more than 1.5 blocks above and within 2.5 blocks
        // horizontally.
        if (canBuild && target.getY() - mob.getY() > 1.5 && horizontal(mob, target) < 2.5) {
            BlockPos head = mob.blockPosition().above(2);
            // Two free blocks above the mob's head are needed so the jump is not blocked.
            if (mob.onGround() && level.getBlockState(head).isAir()
                    && level.getBlockState(head.above()).isAir()) {
                mob.getJumpControl().jump();
                s.pillar = mob.blockPosition();
                s.pillarTicks = 0;
                return;
            }
        }

        // -- 3. Not stuck: carry on, bridging gaps toward a target that isn't close. --
        if (s.stuck < 20) {
            if (canBuild && dist > 2.5) bridge(level, mob, target);
            return;
        }

        // -- 4. Stuck: find what's in the way and take it as tribute. --
        Direction dir = Direction.getNearest(target.getX() - mob.getX(), 0, target.getZ() - mob.getZ());
        BlockPos front = mob.blockPosition().relative(dir);
        // The third spot is overhead when the target is higher, otherwise the floor ahead.
        for (BlockPos p : new BlockPos[] {front, front.above(),
                target.getY() > mob.getY() + 1 ? mob.blockPosition().above(2) : front.below() }) {
        	
            BlockState state = level.getBlockState(p);
            // Air and blocks without collision never block movement, so they are skipped.
            if (state.isAir() || state.getCollisionShape(level, p).isEmpty()) continue;
            if (!breakable(level, p, state)) continue;
            // The floor ahead is dug only when the target is more than half a block lower.
            if (p.equals(front.below()) && target.getY() >= mob.getY() - 0.5) continue; // just walking down
            s.breaking = p.immutable();
            s.progress = 0;
            float hardness = state.getDestroySpeed(level, p);
            // Grind time is hardness × 25 ticks with a minimum of 8, e.g. hardness 1.5 gives 37
            // ticks.
            s.needed = Math.max(8, (int) (hardness * 25));
            return;
        }
    }

    /** Fill a missing floor block one step ahead, toward the target. */
    private static void bridge(ServerLevel level, Mob mob, LivingEntity target) {
        if (!mob.onGround()) return;
        if (Math.abs(target.getY() - mob.getY()) > 1.5) return; // that's a pillar's job
        Direction dir = Direction.getNearest(target.getX() - mob.getX(), 0, target.getZ() - mob.getZ());
        BlockPos next = mob.blockPosition().relative(dir);
        BlockPos under = next.below();
        if (!level.getBlockState(next).isAir()) return;       // a wall ahead, not a gap
        if (!level.getBlockState(under).isAir()) return;      // already land there
        // Only a drop at least two blocks deep gets bridged, not a one-block step down.
        if (!level.getBlockState(under.below()).isAir()) return;   // only bridge over a real drop
        if (!level.getFluidState(under).isEmpty()) return;
        if (SaltWardUtil.isSaltBlock(level, under)) return;
        level.setBlock(under, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static double horizontal(Mob mob, LivingEntity target) {
        double dx = mob.getX() - target.getX();
        double dz = mob.getZ() - target.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Bedrock, unbreakable or very hard blocks, salt-warded blocks and block entities stand. */
    public static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness means unbreakable; 50 or more counts as too hard.
        if (hardness < 0 || hardness >= 50) return false;
        if (SaltWardUtil.isSaltBlock(level, pos)) return false;
        if (state.is(Blocks.BEDROCK) || level.getBlockEntity(pos) != null) return false;
        return true;
    }
}
