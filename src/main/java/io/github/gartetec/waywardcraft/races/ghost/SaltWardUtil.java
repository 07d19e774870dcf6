package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.block.SaltBarrierBoundaryBlock;
import io.github.gartetec.waywardcraft.block.SaltLineBlock;
import io.github.gartetec.waywardcraft.entity.HellHoundEntity;
import io.github.gartetec.waywardcraft.races.RaceUtil;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Salt-ward predicates: repelled entities (ghosts, hell hounds, demon races) can't teleport near or
 * into salt enclosures, and can't mine or place blocks near salt or across it.
 */
public final class SaltWardUtil {
    /** How far each horizontal ray in {@link #findEnclosure} searches for salt. */
    private static final int RAY_LENGTH = 32;
    /** Vertical window (up and down) searched for salt. */
    private static final int VERTICAL_WINDOW = 16;

    private SaltWardUtil() {}

    /** True if {@code entity} is a ghost, a hell hound, or of a demon race. */
    public static boolean isRepelled(LivingEntity entity) {
        if (GhostUtil.isGhost(entity) || entity instanceof HellHoundEntity)
            return true;
        // An entity with no race passes null to isDemonRace.
        return RaceUtil.isDemonRace(RaceAPI.getRaceFrom(entity).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null));
    }

    /** True if {@code pos} holds a salt line or salt-barrier boundary block. */
    public static boolean isSaltBarrierBlock(BlockGetter level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        return block instanceof SaltLineBlock || block instanceof SaltBarrierBoundaryBlock;
    }

    /** True if {@code pos} holds any salt block (salt barrier or salt block). */
    public static boolean isSaltBlock(BlockGetter level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        // The salt block is looked up in the registry by id on every call.
        return isSaltBarrierBlock(level, pos)
                || block == BuiltInRegistries.BLOCK.get(
                        ResourceLocation.fromNamespaceAndPath("waywardcraft", "salt_block"));
    }

    /** True if {@code entity} cannot teleport to {@code pos} because it is near salt or enclosed by it. */
    public static boolean shouldBlockTeleport(LivingEntity entity, BlockPos pos) {
        if (!isRepelled(entity)) return false;
        if (!(entity.level() instanceof Level level)) return false;
        return isNearSalt(level, pos) || isEnclosedBySalt(level, pos);
    }

    /** True if any salt block is within 1 horizontal block and {@value #VERTICAL_WINDOW} vertical blocks of {@code pos}. */
    private static boolean isNearSalt(Level level, BlockPos pos) {
        // Checks a 3x3 set of columns, each 33 blocks tall: 297 block lookups per call.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = -VERTICAL_WINDOW; dy <= VERTICAL_WINDOW; dy++)
                    if (isSaltBlock(level, pos.offset(dx, dy, dz))) return true;
        return false;
    }

    /** True if {@code pos} sits inside a salt enclosure. */
    private static boolean isEnclosedBySalt(Level level, BlockPos pos) {
        return SaltWardUtil.findEnclosure(level, pos).isPresent();
    }

    /**
     * The enclosure containing {@code pos}: in every horizontal direction there must be salt within
     * {@value #RAY_LENGTH} blocks, within {@value #VERTICAL_WINDOW} blocks up or down. Returns the
     * lowest salt level found across all directions, or empty if any direction has no salt.
     */
    public static OptionalInt findEnclosure(Level level, BlockPos pos) {
        // This sentinel is never returned, because every direction must find salt before the
        // method gets past the loop.
        int saltY = Integer.MAX_VALUE;
        // Only the four axis rays are probed. Gaps in the loop that none of these rays pass
        // through do not break the enclosure.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            boolean hit = false;
            // d starts at 0, so salt in pos's own column (up to 16 above or below) satisfies all
            // four directions at once.
            for (int d = 0; d <= RAY_LENGTH && !hit; d++) {
                BlockPos rayPos = pos.relative(dir, d);
                // The scan runs upward, so the first hit is the lowest salt in the window. The
                // descent below can therefore only continue once the stack reaches past the
                // window's bottom.
                for (int dy = -VERTICAL_WINDOW; dy <= VERTICAL_WINDOW; dy++) {
                    BlockPos p = rayPos.above(dy);
                    if (isSaltBlock(level, p)) {
                        hit = true;
                        int y = p.getY();
                        // Follow a stack of salt barrier blocks down to its bottom.
                        while (level.getBlockState(p.below()).getBlock() instanceof SaltBarrierBoundaryBlock
                                || level.getBlockState(p.below()).getBlock() instanceof SaltLineBlock) {
                            p = p.below();
                            y = p.getY();
                        }
                        // The box is anchored to the lowest salt found across all four directions.
                        saltY = Math.min(saltY, y);
                        // Stops at the nearest column with salt. The outer loop then ends because
                        // hit is true.
                        break;
                    }
                }
            }
            if (!hit) return OptionalInt.empty();   // an open side: not enclosed
        }
        return OptionalInt.of(saltY);
    }

    /** True if salt is at {@code pos} or in any of the 26 blocks around it. */
    public static boolean isWithinOneOfSalt(Level level, BlockPos pos) {
        if (isSaltBlock(level, pos)) return true;
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    if (isSaltBlock(level, pos.offset(dx, dy, dz))) return true;
        return false;
    }

    /**
     * True if a {@link SaltLineBlock} is within 3 blocks directly above or below {@code pos}.
     */
    public static boolean isWithinThreeAboveBelowSaltLine(Level level, BlockPos pos) {
        // Only salt lines count here. Barrier boundary blocks and salt blocks do not.
        for (int y = -3; y <= 3; y++)
            if (level.getBlockState(pos.offset(0, y, 0)).getBlock() instanceof SaltLineBlock) return true;
        return false;
    }

    /**
     * True if the straight line between the centres of {@code from} and {@code to} passes through a
     * salt block. Samples twice per block along the line, excluding the end points.
     */
    public static boolean isSaltBetween(Level level, BlockPos from, BlockPos to) {
        Vec3 fromCenter = Vec3.atCenterOf(from);
        Vec3 toCenter = Vec3.atCenterOf(to);
        double dist = fromCenter.distanceTo(toCenter);
        // Example: centres 3 blocks apart give steps 6 and samples at 1/6 to 5/6. If from equals
        // to, dist is 0, steps is 1 and no sample is taken.
        int steps = Math.max(1, (int) (dist * 2));
        for (int i = 1; i < steps; i++) {
            Vec3 pt = fromCenter.lerp(toCenter, (double) i / steps);
            // For adjacent blocks the single midpoint lies on the shared face, and containing
            // floors it into the block with the larger coordinate.
            BlockPos sample = BlockPos.containing(pt);
            if (isSaltBlock(level, sample)) return true;
        }
        return false;
    }

    /** True if mining {@code target} from {@code from} should be blocked for a repelled entity. */
    public static boolean isMiningBlocked(Level level, BlockPos from, BlockPos target) {
        // This does not check isRepelled; the caller decides which entities these rules apply to.
        if (isSaltBlock(level, target)) return true;            // salt itself
        if (isWithinOneOfSalt(level, target)) return true;      // adjacent to salt
        if (isWithinThreeAboveBelowSaltLine(level, target)) return true; // near a salt line vertically
        if (isSaltBetween(level, from, target)) return true;    // salt in the straight line to it
        return false;
    }

    /** True if placing a block at {@code pos} is blocked because salt is adjacent. */
    public static boolean isPlacementBlocked(Level level, BlockPos pos) {
        return isWithinOneOfSalt(level, pos);
    }
}
