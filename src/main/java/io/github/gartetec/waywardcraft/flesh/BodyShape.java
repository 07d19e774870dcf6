package io.github.gartetec.waywardcraft.flesh;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The limbs a body carries beyond its main layout. Each extra is stored relative to the main
 * part it hangs from (its anchor), so it follows whatever pose that anchor is placed in.
 */
public record BodyShape(List<Extra> extras) {

    /** No extra limbs. */
    public static final BodyShape NONE = new BodyShape(List.of());

    private static final float NECK_TO_FEET = 24.0F;
    private static final float NECK_TO_CROWN = 8.0F;
    /** Length of a plain arm, in px. */
    private static final float ARM_LENGTH = 12.0F;

    /** A limb grown off another part: its offset and turn are in the frame of its {@link #anchor}. */
    public record Extra(BodyPart part, LimbSource source, BodyPart anchor,
                        Vector3f offset, Quaternionf turn, boolean noseless,
                        @Nullable RemainsComponent death) {

        /**
         * If the source fails to encode, the "source" key is left out, and load then drops this
         * extra.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("part", part.id());
            LimbSource.CODEC.encodeStart(NbtOps.INSTANCE, source).result().ifPresent(v -> t.put("source", v));
            t.putString("anchor", anchor.id());
            t.putFloat("ox", offset.x);
            t.putFloat("oy", offset.y);
            t.putFloat("oz", offset.z);
            t.putFloat("qx", turn.x);
            t.putFloat("qy", turn.y);
            t.putFloat("qz", turn.z);
            t.putFloat("qw", turn.w);
            // The flag is written only when true; a missing key reads back as false.
            if (noseless) t.putBoolean("noseless", true);
            if (death != null) RemainsComponent.CODEC.encodeStart(NbtOps.INSTANCE, death)
                .result().ifPresent(d -> t.put("death", d));
            return t;
        }

        /** @return the extra, or {@code null} if its part, anchor or source cannot be read. */
        static @Nullable Extra load(CompoundTag t) {
            BodyPart part = BodyPart.byId(t.getString("part"));
            BodyPart anchor = BodyPart.byId(t.getString("anchor"));
            LimbSource source = LimbSource.CODEC.parse(NbtOps.INSTANCE, t.get("source")).result().orElse(null);
            if (part == null || anchor == null || source == null) return null;
            // A death entry that cannot be parsed becomes null, and the extra is kept.
            RemainsComponent death = t.contains("death")
                ? RemainsComponent.CODEC.parse(NbtOps.INSTANCE, t.get("death")).result().orElse(null)
                : null;
            // The turn is normalised on load, so rounding in the stored floats cannot scale the
            // part.
            return new Extra(part, source, anchor,
                new Vector3f(t.getFloat("ox"), t.getFloat("oy"), t.getFloat("oz")),
                new Quaternionf(t.getFloat("qx"), t.getFloat("qy"), t.getFloat("qz"), t.getFloat("qw"))
                    .normalize(), t.getBoolean("noseless"),
                death);
        }

        /** Where this lands against a given anchor: the stored offset and turn are rotated through the
         *  anchor's {@link FleshPart#modelToWorld()} and the offset is moved to the anchor's pivot. */
        FleshPart on(FleshPart anchorPart) {
            // This is the inverse of what BodyShape.of stores. The offset is rotated by the anchor
            // and then added to the anchor's pivot, and the turn is applied after the anchor's
            // rotation.
            Quaternionf a = anchorPart.modelToWorld();
            Vector3f at = a.transform(new Vector3f(offset)).add(anchorPart.x(), anchorPart.y(), anchorPart.z());
            return FleshPart.oriented(part, source, at, new Quaternionf(a).mul(turn).normalize(), death, noseless);
        }

        @Nullable
        public RemainsComponent death() {
            return death;
        }
    }

    /** The main layout, keyed by part. A doubled part counts once at its first home. */
    public static Map<BodyPart, FleshPart> mains(List<FleshPart> parts) {
        Map<BodyPart, FleshPart> out = new EnumMap<>(BodyPart.class);
        // putIfAbsent keeps the first part of each kind in list order as the main one.
        for (FleshPart p : parts) out.putIfAbsent(p.part(), p);
        return out;
    }

    /** What {@code parts} carries beyond the first part of each kind — the limbs this body grew. */
    public static BodyShape of(List<FleshPart> parts) {
        Map<BodyPart, FleshPart> mains = mains(parts);
        List<Extra> extras = new ArrayList<>();
        for (FleshPart p : parts) {
            // The check is by identity, so only the exact main instance is skipped; every other
            // part of that kind becomes an extra.
            if (mains.get(p.part()) == p) continue; // the main layout itself
            FleshPart anchor = nearest(mains, p);
            if (anchor == null) continue;
            // Parented onto the anchor: store the piece in the anchor's own frame, and its turn
            // relative to it, so placedOn can re-orientate by whatever the anchor is doing at the time.
            Quaternionf inv = anchor.modelToWorld().conjugate();
            Vector3f off = inv.transform(new Vector3f(p.x() - anchor.x(), p.y() - anchor.y(), p.z() - anchor.z()));
            Quaternionf turn = new Quaternionf(inv).mul(p.modelToWorld()).normalize();
            extras.add(new Extra(p.part(), p.source(), anchor.part(), off, turn, p.noseless(), p.death()));
        }
        return extras.isEmpty() ? NONE : new BodyShape(List.copyOf(extras));
    }

    /** The main a floating part most plausibly grew off: least box-gap first (touching beats near),
     *  then least distance between the two pivots, with the torso favoured by half a pixel. */
    @org.jetbrains.annotations.Nullable
    private static FleshPart nearest(Map<BodyPart, FleshPart> mains, FleshPart p) {
        net.minecraft.world.phys.AABB box = p.box();
        FleshPart best = null;
        double bestScore = Double.MAX_VALUE;
        for (FleshPart m : mains.values()) {
            double gap = FleshLayout.gap(box, m.box());
            double joints = new Vector3f(p.x(), p.y(), p.z()).distance(m.x(), m.y(), m.z());
            // The gap is weighted by 1000, so any real gap outweighs pivot distance. Example: both
            // touching, with pivots 6 from a head and 6.3 from the torso, scores 6 against 5.8,
            // and the torso wins.
            double score = gap * 1000.0 + joints + (m.part() == BodyPart.TORSO ? -0.5 : 0.0);
            if (score < bestScore) { bestScore = score; best = m; }
        }
        // This is null only when mains is empty.
        return best;
    }

    /** {@code body} with this shape's extras placed on their anchors as they now stand; an extra whose
     *  anchor is missing falls back to the torso, and is dropped if there is no torso either. */
    public List<FleshPart> placedOn(List<FleshPart> body) {
        // With no extras, the given list itself is returned, not a copy.
        if (extras.isEmpty()) return body;
        Map<BodyPart, FleshPart> mains = mains(body);
        List<FleshPart> out = new ArrayList<>(body);
        for (Extra e : extras) {
            // A missing anchor falls back to the torso.
            FleshPart a = mains.getOrDefault(e.anchor(), mains.get(BodyPart.TORSO));
            if (a != null) out.add(e.on(a));
        }
        return out;
    }

    /** {@code body} standing, with the extras placed — see {@link FleshLayout#standing}. */
    public List<FleshPart> standing(RemainsBody body) {
        // The body pivot is at (8, 24, 8), facing north.
        return placedOn(FleshLayout.body(body, new Vector3f(8, 24, 8), FleshLayout.standing(Direction.NORTH), null, false));
    }

    /** {@code body} lying with its head towards {@code head}, with the extras placed — see {@link FleshLayout#lying}. */
    public List<FleshPart> lying(RemainsBody body, Direction head) {
        return placedOn(FleshLayout.lying(body, head, null, false));
    }

    /** How far the standing body reaches below y=0, in px. */
    public float raisePx(RemainsBody body) {
        List<FleshPart> standing = standing(body);
        net.minecraft.world.phys.AABB b = FleshLayout.bounds(standing);
        // Example: a lowest box at minY -3 gives 3. A body entirely above y=0 gives 0.
        return b == null ? 0f : (float) Math.max(0.0, -b.minY);
    }

    /** Height of the standing body relative to the plain 32 px figure; never below 1. */
    public float heightFactor(RemainsBody body) {
        net.minecraft.world.phys.AABB b = FleshLayout.bounds(standing(body));
        if (b == null) return 1f;
        double top = Math.max(b.maxY, 32.0);   // floored at head height
        double bottom = Math.min(b.minY, 0.0); // capped at the soles
        // Example: minY -4 and maxY 40 give 44 / 32 = 1.375.
        return (float) ((top - bottom) / 32.0);
    }

    /** Reach beyond a plain arm's length, in px: the farthest box corner of each arm and the extras
     *  anchored to it, measured from that arm's pivot, plus arms grown off the torso measured from
     *  their own pivot. */
    public float extraReachPx(RemainsBody body) {
        // The extras are not placed here, because each is placed on its own arm below.
        List<FleshPart> standing = FleshLayout.body(body, new Vector3f(8, 24, 8), FleshLayout.standing(Direction.NORTH), null, false);
        Map<BodyPart, FleshPart> mains = mains(standing);
        float best = ARM_LENGTH;
        for (BodyPart arm : new BodyPart[]{BodyPart.RIGHT_ARM, BodyPart.LEFT_ARM}) {
            FleshPart root = mains.get(arm);
            if (root == null) continue;
            // Reach is measured from the arm's pivot to its farthest box corner.
            float reach = farthest(root.box(), root);
            // The rest of this arm's own chain.
            for (Extra e : extras) {
                if (e.anchor() == arm) reach = Math.max(reach, farthest(e.on(root).box(), root));
            }
            best = Math.max(best, reach);
        }
        // Arms grown off the torso are not covered by the loop above; measure each from its own pivot.
        FleshPart torso = mains.get(BodyPart.TORSO);
        if (torso != null) {
            for (Extra e : extras) {
                if (e.anchor() == BodyPart.TORSO && e.part().isArm()) {
                    FleshPart placed = e.on(torso);
                    best = Math.max(best, farthest(placed.box(), placed));
                }
            }
        }
        // Example: a farthest reach of 14 px gives 2. Anything within a plain arm gives 0.
        return Math.max(0f, best - ARM_LENGTH);
    }

    /** The reach of a box over the pivot it hangs from — the distance to its farthest corner. */
    private static float farthest(net.minecraft.world.phys.AABB box, FleshPart from) {
        float best = 0f;
        // Bits 0, 1 and 2 of i choose min or max on x, y and z, covering all eight corners.
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? box.minX : box.maxX;
            double y = (i & 2) == 0 ? box.minY : box.maxY;
            double z = (i & 4) == 0 ? box.minZ : box.maxZ;
            best = Math.max(best, (float) Math.sqrt(
                (x - from.x()) * (x - from.x()) + (y - from.y()) * (y - from.y()) + (z - from.z()) * (z - from.z())));
        }
        return best;
    }

    /**
     * Only extras are counted; the main layout's parts are not.
     */
    public int count(BodyPart kind) {
        int n = 0;
        for (Extra e : extras) if (e.part() == kind) n++;
        return n;
    }

    public int arms() { return count(BodyPart.RIGHT_ARM) + count(BodyPart.LEFT_ARM); }

    public int legs() { return count(BodyPart.RIGHT_LEG) + count(BodyPart.LEFT_LEG); }

    /** +4 per extra torso, +0.5 per any other extra. */
    public float extraHealth() {
        float h = 0f;
        // Example: two extra torsos and three other extras give 8 + 1.5 = 9.5.
        for (Extra e : extras) h += e.part() == BodyPart.TORSO ? 4f : 0.5f;
        return h;
    }

    // -- Persistence ----------------------------------------------------------------------------

    public ListTag save() {
        ListTag list = new ListTag();
        for (Extra e : extras) list.add(e.save());
        return list;
    }

    public static BodyShape load(ListTag list) {
        List<Extra> extras = new ArrayList<>();
        for (var tag : list) {
            if (tag instanceof CompoundTag t) {
                Extra e = Extra.load(t);
                if (e != null) extras.add(e); // unreadable entries are dropped
            }
        }
        // An empty or fully unreadable list loads as NONE.
        return extras.isEmpty() ? NONE : new BodyShape(List.copyOf(extras));
    }

    /** The extras list wrapped in a compound under {@code "extras"}. */
    public CompoundTag saveTag() {
        CompoundTag t = new CompoundTag();
        t.put("extras", save());
        return t;
    }

    public static BodyShape loadTag(CompoundTag t) {
        // A missing key, or one that does not hold a list of compounds, reads as an empty list and
        // so loads as NONE.
        return load(t.getList("extras", Tag.TAG_COMPOUND));
    }
}
