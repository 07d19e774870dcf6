/*
 * Collects the remains a caster can act on and can later spend them. Each hand holding a remains
 * item or a skull that resolves to a limb and a part adds its flesh parts. If the held parts lack
 * a head or a torso, a view ray picks a placed flesh structure and nearby structures holding the
 * missing part are gathered. Parts from placed structures are shifted into the looked-at
 * structure's frame. The record keeps the parts, the death, the gathered masters and the
 * contributing hands, so that consume knows what to spend.
 */
package io.github.gartetec.waywardcraft.flesh;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbComponent;
import io.github.gartetec.waywardcraft.item.LimbItem;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;
import io.github.gartetec.waywardcraft.races.ghost.RemainsHelper;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Remains a caster can act on: those held in hand, plus placed flesh structures the caster looks at
 * when the held parts lack a head or a torso. Consuming the target spends all of them.
 */
public record RemainsTarget(List<FleshPart> parts, @org.jetbrains.annotations.Nullable RemainsComponent death,
        List<BlockPos> masters, List<InteractionHand> hands) {

    private static final double GATHER = 1;

    /** The remains held and seen, or null. */
    public static @org.jetbrains.annotations.Nullable RemainsTarget find(LivingEntity caster, ServerLevel level, double range) {
        List<FleshPart> parts = new ArrayList<>();
        List<InteractionHand> hands = new ArrayList<>();
        for (InteractionHand hand : InteractionHand.values()) {
            var stack = caster.getItemInHand(hand);
            // A remains item contributes its whole arrangement; a skull contributes one part at
            // the origin with no rotation, carrying the stack's death record.
            if (stack.is(WaywardItems.REMAINS_ITEM.get())) {
                parts.addAll(FleshItems.arrangement(stack));
                hands.add(hand);
            } else if (stack.is(WaywardItems.SKULL.get())) {
                var limb = LimbItem.limb(stack);
                var loose = FleshItems.partOf(stack);
                // A skull that does not resolve to both a limb and a part adds nothing and its
                // hand is not recorded, so consume will not shrink it.
                if (limb != null && loose != null) {
                    parts.add(loose.at(new Vector3f(), new Quaternionf()).withDeath(FleshItems.deathOf(stack)));
                    hands.add(hand);
                }
            }
        }

        List<BlockPos> masters = new ArrayList<>();
        // The world is searched only when the held parts are not already a whole body with both a
        // head and a torso.
        if (!whole(parts)) {
            var looked = looked(caster, level, range);
            if (looked != null) {
                for (BlockPos m : gather(level, looked, parts)) {
                    if (level.getBlockEntity(m) instanceof FleshBlockEntity be) {
                        // The offset from the looked-at master is applied at 16 per block, so a
                        // structure one block east (d.x = 1) has its parts moved by 16 along x.
                        var d = m.subtract(looked);
                        parts.addAll(FleshLayout.moved(be.parts(), 16 * d.getX(), 16 * d.getY(), 16 * d.getZ()));
                        masters.add(m);
                    }
                }
            }
        }
        // Null when nothing usable is held and no structure is targeted.
        if (parts.isEmpty()) return null;
        // The death is derived from the combined held and placed parts.
        return new RemainsTarget(List.copyOf(parts), FleshItems.deathOf(parts), List.copyOf(masters), List.copyOf(hands));
    }

    private static boolean whole(List<FleshPart> parts) {
        return has(parts, BodyPart.HEAD) && has(parts, BodyPart.TORSO);
    }

    private static boolean has(List<FleshPart> parts, BodyPart part) {
        for (FleshPart p : parts) if (p.part() == part) return true;
        return false;
    }

    /** The master of the flesh structure the caster is looking at, or null. */
    private static @org.jetbrains.annotations.Nullable BlockPos looked(LivingEntity caster, ServerLevel level, double range) {
        Vec3 from = caster.getEyePosition();
        Vec3 to = from.add(caster.getViewVector(1).scale(range));
        var hit = level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, caster));
        Vec3 landed = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
        // Stretches the segment half a block past where it landed so it reaches into the hit
        // block: a landing 4 blocks away gives a factor of 1.125 and an end 4.5 blocks out. The
        // 0.5 floor keeps the factor at most 2 and avoids dividing by zero.
        Vec3 end = from.add(landed.subtract(from).scale(1 + 0.5 / Math.max(0.5, landed.distanceTo(from))));
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos m : mastersIn(level, new AABB(from, end).inflate(3))) {
            if (level.getBlockEntity(m) instanceof FleshBlockEntity be && be.aimedAt(from, end) >= 0) {
                // A structure whose bounds the segment never enters gets MAX_VALUE and so is never
                // picked, even if aimedAt accepted it.
                double d = be.worldBounds().clip(from, end).map(from::distanceToSqr).orElse(Double.MAX_VALUE);
                if (d < bestDist) {
                    bestDist = d;
                    best = m;
                }
            }
        }
        // The fallback runs only when the ray struck a block but no structure was aimed at. It
        // accepts a structure whose bounds lie within 1.5 blocks of the struck point.
        if (best != null || hit.getType() == HitResult.Type.MISS) return best;
        for (BlockPos m : mastersIn(level, new AABB(landed, landed).inflate(4))) {
            if (level.getBlockEntity(m) instanceof FleshBlockEntity be) {
                double d = distance(be.worldBounds(), landed);
                if (d <= 1.5 && d < bestDist) {
                    bestDist = d;
                    best = m;
                }
            }
        }
        return best;
    }

    /**
     * Starting from the looked-at structure, adds the nearest touching structure that holds the missing
     * head or torso until the parts are whole or nothing more is found.
     */
    private static Set<BlockPos> gather(ServerLevel level, BlockPos first, List<FleshPart> held) {
        Set<BlockPos> group = new LinkedHashSet<>();
        group.add(first);
        List<FleshPart> all = new ArrayList<>(held);
        // The first position stays in the group even when it holds no flesh block entity; find
        // skips it when reading parts.
        if (!(level.getBlockEntity(first) instanceof FleshBlockEntity start)) return group;
        all.addAll(start.parts());
        AABB bounds = start.worldBounds();
        while (!whole(all)) {
            // A head is sought first, then a torso.
            BodyPart need = has(all, BodyPart.HEAD) ? BodyPart.TORSO : BodyPart.HEAD;
            BlockPos pick = null;
            double pickDist = Double.MAX_VALUE;
            for (BlockPos m : mastersIn(level, bounds.inflate(4))) {
                if (group.contains(m)) continue;
                if (!(level.getBlockEntity(m) instanceof FleshBlockEntity be) || !has(be.parts(), need)) continue;
                AABB b = be.worldBounds();
                // Only structures whose bounds touch the group's bounds grown by one block count,
                // so the group spreads through neighbours and never jumps across a gap.
                if (!b.intersects(bounds.inflate(1))) continue;
                double d = b.getCenter().distanceToSqr(bounds.getCenter());
                if (d < pickDist) {
                    pickDist = d;
                    pick = m;
                }
            }
            // Each pass either adds a master not yet in the group or stops, so the loop ends.
            if (pick == null || !(level.getBlockEntity(pick) instanceof FleshBlockEntity be)) break;
            group.add(pick);
            all.addAll(be.parts());
            // Bounds grow to the union so the next search starts from the whole group.
            bounds = bounds.minmax(be.worldBounds());
        }
        return group;
    }

    /** The masters of all flesh blocks in the box. */
    private static Set<BlockPos> mastersIn(ServerLevel level, AABB box) {
        Set<BlockPos> out = new LinkedHashSet<>();
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            // Several blocks of one structure map to the same master; the set keeps each master
            // once, in scan order.
            if (!FleshStructure.isFlesh(level.getBlockState(p))) continue;
            var m = FleshStructure.master(level, p);
            // immutable() is needed because betweenClosed reuses one mutable position while it
            // iterates.
            if (m != null) out.add(m.immutable());
        }
        return out;
    }

    private static double distance(AABB box, Vec3 p) {
        // On each axis the gap is zero inside the box, else the distance past the nearer face: for
        // a box spanning x 0 to 1, a point at x 2.5 gives dx 1.5.
        double dx = Math.max(0, Math.max(box.minX - p.x, p.x - box.maxX));
        double dy = Math.max(0, Math.max(box.minY - p.y, p.y - box.maxY));
        double dz = Math.max(0, Math.max(box.minZ - p.z, p.z - box.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The first gathered master, or null if only held remains are targeted. */
    public @org.jetbrains.annotations.Nullable BlockPos master() {
        // Gather inserts the looked-at master first and keeps insertion order, so this is the
        // structure the caster aimed at.
        return masters.isEmpty() ? null : masters.get(0);
    }

    /** Whether the parts include a head. */
    public boolean hasHead() {
        return has(parts, BodyPart.HEAD);
    }

    /** Spends the remains: the masters consumed, the held stacks shrunk - their belongings return to the caller. */
    public List<ItemStack> consume(LivingEntity caster, ServerLevel level) {
        List<ItemStack> carried = new ArrayList<>();
        // Each master is consumed through RemainsHelper, whose returned stacks are passed on.
        for (BlockPos m : masters) carried.addAll(RemainsHelper.consume(level, m));
        for (InteractionHand hand : hands) {
            var stack = caster.getItemInHand(hand);
            // Only remains items carry belongings; every recorded hand, a skull's included,
            // shrinks by one. The hands are read again at call time.
            if (stack.is(WaywardItems.REMAINS_ITEM.get())) carried.addAll(FleshItems.belongings(stack));
            stack.shrink(1);
        }
        return carried;
    }

    /** The first master's position, or the caster's for remains held in hand. */
    public BlockPos where(LivingEntity caster) {
        var m = master();
        return m != null ? m : caster.blockPosition();
    }

    /** The death recorded on the remains, if any. */
    public @org.jetbrains.annotations.Nullable RemainsComponent death() {
        return death;
    }
}
