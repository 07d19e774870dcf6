package io.github.gartetec.waywardcraft.construct;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An ordered list of block-addressed actions a construct executes, with an
 * optional start and end position. Each step is one of:
 * - MOVE pos        — walk to the block
 * - BREAK pos       — break the block there (item holds the block id)
 * - USE_ON pos      — use the held item (or hand) on a face of the block
 * - USE             — use the held item in the air
 * - CONTAINER pos   — open the container there and apply its transfers
 * - DROP            — toss count of item
 * - ATTACK pos      — attack an entity of the given type near the position
 * - INTERACT pos    — use the held item (or hand) on an entity near the position
 * - PICKUP pos      — pick up items there
 * - CRAFT           — craft count of item
 * - WAIT            — wait count ticks
 */
public record Program(@Nullable BlockPos start, @Nullable BlockPos end, List<Step> steps) {
    /**
     * Only the "minecraft:" namespace is stripped, so "minecraft:stone" shows as "stone" while
     * "othermod:stone" stays whole.
     */
    private static String shortId(String id) {
        int c = id.indexOf(':');
        return c >= 0 && id.startsWith("minecraft:") ? id.substring(c + 1) : id;
    }
    public enum Kind {
        MOVE, BREAK, USE_ON, USE, CONTAINER, DROP, ATTACK, INTERACT, PICKUP, CRAFT, WAIT
    }
    /**
     * One action a construct performs. Face and hit are saved only for USE_ON
     * and CONTAINER; empty item, entity and transfers and a zero count are
     * left out of the saved tag.
     */
    public record Step(Kind kind, BlockPos pos, Direction face, Vec3 hit, String item, int count,
                       String entity, List<Transfer> transfers) {
        /**
         * Defaults are face UP and a hit at the top centre of the block (0.5, 1.0, 0.5). The
         * position is made immutable so a mutable position passed in is not shared with the step.
         */
        public static Step of(Kind kind, BlockPos pos) {
            return new Step(kind, pos.immutable(), Direction.UP, new Vec3(0.5, 1.0, 0.5), "", 0, "", List.of());
        }
        public Step with(String item, int count) {
            return new Step(kind, pos, face, hit, item, count, entity, transfers);
        }
        public Step on(Direction face, Vec3 hit) {
            return new Step(kind, pos, face, hit, item, count, entity, transfers);
        }
        public Step entity(String entity) {
            return new Step(kind, pos, face, hit, item, count, entity, transfers);
        }
        /**
         * The list is copied, so later changes to the caller's list do not reach the step.
         */
        public Step transfers(List<Transfer> transfers) {
            return new Step(kind, pos, face, hit, item, count, entity, List.copyOf(transfers));
        }
        /**
         * The position is always saved, even for kinds that ignore it.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("kind", kind.name());
            t.putLong("pos", pos.asLong());
            if (kind == Kind.USE_ON || kind == Kind.CONTAINER) {
                t.putString("face", face.getSerializedName());
                t.putDouble("hx", hit.x); t.putDouble("hy", hit.y); t.putDouble("hz", hit.z);
            }
            if (!item.isEmpty()) t.putString("item", item);
            if (count != 0) t.putInt("count", count);
            if (!entity.isEmpty()) t.putString("entity", entity);
            if (!transfers.isEmpty()) {
                ListTag l = new ListTag();
                for (Transfer tr : transfers) l.add(tr.save());
                t.put("transfers", l);
            }
            return t;
        }
        @Nullable
        static Step load(CompoundTag t) {
            final Kind kind;
            // A missing or unknown kind makes the whole step load as null, which Program.load
            // skips.
            try { kind = Kind.valueOf(t.getString("kind").toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { return null; }
            // A missing or unknown face falls back to UP. A step saved without a hit loads it as
            // (0, 0, 0), not as the default from of().
            Direction face = Direction.byName(t.getString("face"));
            List<Transfer> tr = new ArrayList<>();
            for (Tag e : t.getList("transfers", Tag.TAG_COMPOUND)) tr.add(Transfer.load((CompoundTag) e));
            return new Step(kind, BlockPos.of(t.getLong("pos")), face == null ? Direction.UP : face,
                    new Vec3(t.getDouble("hx"), t.getDouble("hy"), t.getDouble("hz")),
                    t.getString("item"), t.getInt("count"), t.getString("entity"), List.copyOf(tr));
        }
        /** A readable one-line description of this step. */
        public String describe() {
            String what = switch (kind) {
                case MOVE -> "walk to";
                case BREAK -> "break " + shortId(item) + " at";
                case USE_ON -> "use " + (item.isEmpty() ? "hand" : shortId(item)) + " on";
                case USE -> "use " + shortId(item);
                case CONTAINER -> transfers.size() + " container moves at";
                case DROP -> "drop " + count + " " + shortId(item);
                case ATTACK -> "attack " + shortId(entity) + " near";
                case INTERACT -> "use " + (item.isEmpty() ? "hand" : shortId(item)) + " on " + shortId(entity) + " near";
                case PICKUP -> "pick up at";
                case CRAFT -> "craft " + count + " " + shortId(item);
                // count is in ticks at 20 per second, so 30 reads as "1.5s".
                case WAIT -> "wait " + String.format(Locale.ROOT, "%.1f", count / 20f) + "s";
            };
            // Steps done wherever the construct stands show no position.
            boolean placed = kind != Kind.USE && kind != Kind.DROP && kind != Kind.CRAFT && kind != Kind.WAIT;
            return placed ? what + " " + pos.toShortString() : what;
        }
    }

    /** A stack moved into (in) or out of a container slot. */
    public record Transfer(int slot, String item, int count, boolean in) {
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putInt("slot", slot); t.putString("item", item); t.putInt("count", count); t.putBoolean("in", in);
            return t;
        }
        static Transfer load(CompoundTag t) {
            // The count is clamped to at least 1, so a missing or zero count loads as 1.
            return new Transfer(t.getInt("slot"), t.getString("item"), Math.max(1, t.getInt("count")), t.getBoolean("in"));
        }
    }

    /** Most steps a program keeps. */
    public static final int MAX_STEPS = 512;

    /**
     * Shared instance that load returns for an empty tag and Recording returns for an empty
     * recording.
     */
    public static final Program EMPTY = new Program(null, null, List.of());

    public boolean isEmpty() { return steps.isEmpty(); }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        if (start != null) t.putLong("start", start.asLong());
        if (end != null) t.putLong("end", end.asLong());
        ListTag l = new ListTag();
        for (Step s : steps) l.add(s.save());
        t.put("steps", l);
        return t;
    }

    public static Program load(CompoundTag t) {
        // An empty tag yields the shared EMPTY rather than a new program.
        if (t.isEmpty()) return EMPTY;
        List<Step> steps = new ArrayList<>();
        for (Tag e : t.getList("steps", Tag.TAG_COMPOUND)) {
            // Unknown kinds are skipped; steps past the cap are dropped.
            Step s = Step.load((CompoundTag) e);
            if (s != null && steps.size() < MAX_STEPS) steps.add(s);
        }
        return new Program(t.contains("start") ? BlockPos.of(t.getLong("start")) : null,
                t.contains("end") ? BlockPos.of(t.getLong("end")) : null, List.copyOf(steps));
    }

    /** Total step count followed by the count of each kind. */
    public String summary() {
        if (steps.isEmpty()) return "nothing";
        // EnumMap iterates in Kind declaration order, so three moves and two breaks read "5 steps:
        // 3 move, 2 break".
        Map<Kind, Integer> counts = new EnumMap<>(Kind.class);
        for (Step s : steps) counts.merge(s.kind(), 1, Integer::sum);
        StringBuilder b = new StringBuilder(steps.size() + " steps:");
        counts.forEach((k, n) -> b.append(' ').append(n).append(' ')
                .append(k.name().toLowerCase(Locale.ROOT).replace('_', ' ')).append(','));
        // steps is non-empty here, so at least one comma was appended.
        b.setLength(b.length() - 1); // trailing comma
        return b.toString();
    }
}
