package io.github.gartetec.waywardcraft.construct;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * What a construct has been told to do: how it moves, its job, how it fights, its marked areas,
 * its lists and its program. A plain mutable holder; changes reach the construct through
 * {@code ConstructEntity.setOrders}, and the whole thing travels as one compound tag.
 */
public final class ConstructOrders {

    /** The areas a construct can have marked, in the order the Work page lists them. */
    public static final List<String> AREA_NAMES = List.of("work", "base", "source", "dest");

    /** How it moves when it is not fighting. */
    public enum Mode {
        FOLLOW, STAY, PATROL, WANDER, WORK;

        /** The next mode, wrapping round after the last. */
        public Mode next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** The work it does in {@link Mode#WORK}. */
    public enum Job {
        NONE, LUMBERJACK, MINER, FARMER, GATHERER, COURIER, BUILDER, PROGRAM;

        public Job next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** What it will fight. */
    public enum Stance {
        PASSIVE, DEFENSIVE, AGGRESSIVE, RELENTLESS;

        public Stance next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * A box of blocks, both corners inclusive. The corners are sorted on creation, so min is
     * never above max on any axis, whichever two corners were given.
     */
    public record Area(BlockPos min, BlockPos max) {
        public Area {
            BlockPos lo = new BlockPos(Math.min(min.getX(), max.getX()),
                    Math.min(min.getY(), max.getY()), Math.min(min.getZ(), max.getZ()));
            BlockPos hi = new BlockPos(Math.max(min.getX(), max.getX()),
                    Math.max(min.getY(), max.getY()), Math.max(min.getZ(), max.getZ()));
            min = lo;
            max = hi;
        }

        /** The middle block, rounded down on each axis. */
        public BlockPos centre() {
            return new BlockPos(Math.floorDiv(min.getX() + max.getX(), 2),
                    Math.floorDiv(min.getY() + max.getY(), 2),
                    Math.floorDiv(min.getZ() + max.getZ(), 2));
        }

        /** The space the blocks fill: the far faces of the max corner are included. */
        public AABB box() {
            return new AABB(min.getX(), min.getY(), min.getZ(),
                    max.getX() + 1, max.getY() + 1, max.getZ() + 1);
        }

        public boolean contains(BlockPos p) {
            return p.getX() >= min.getX() && p.getX() <= max.getX()
                    && p.getY() >= min.getY() && p.getY() <= max.getY()
                    && p.getZ() >= min.getZ() && p.getZ() <= max.getZ();
        }

        /** Its size and where it starts, e.g. "5x3x5 at 10, 64, -20". */
        public String describe() {
            return (max.getX() - min.getX() + 1) + "x" + (max.getY() - min.getY() + 1) + "x"
                    + (max.getZ() - min.getZ() + 1) + " at " + min.toShortString();
        }

        /** The two corners as packed longs, min first. */
        public Tag save() {
            return new LongArrayTag(new long[]{min.asLong(), max.asLong()});
        }

        /** Null for a missing tag or one that is not two packed corners. */
        @Nullable
        public static Area load(@Nullable Tag tag) {
            if (!(tag instanceof LongArrayTag l)) return null;
            long[] corners = l.getAsLongArray();
            if (corners.length != 2) return null;
            return new Area(BlockPos.of(corners[0]), BlockPos.of(corners[1]));
        }
    }

    /** An item to keep on hand, by its registry id, and how many. */
    public record Supply(String item, int count) {}

    public Mode mode = Mode.FOLLOW;
    public Job job = Job.NONE;
    public Stance stance = Stance.DEFENSIVE;
    /** Marked areas by name; see {@link #AREA_NAMES}. */
    public Map<String, Area> areas = new LinkedHashMap<>();
    /** What it gathers or carries: item or block ids, or #tags. Empty means anything. */
    public List<String> filter = new ArrayList<>();
    /** Extra friends and enemies: names, @players, @monsters, entity ids, #tags, team:name. */
    public List<String> allies = new ArrayList<>();
    public List<String> enemies = new ArrayList<>();
    public List<Supply> supplies = new ArrayList<>();
    public List<BlockPos> patrol = new ArrayList<>();
    /** Its post while staying; null stays where it stands. */
    @Nullable public BlockPos guard;
    public Program program = Program.EMPTY;
    /** Whether it goes home to unload when full. */
    public boolean deliver = true;
    /** Whether its chunk is kept loaded. */
    public boolean keepLoaded;
    /** The build it works on as a builder; 0 for none. */
    public int buildId;

    /** The marked area of that name, or null. */
    @Nullable
    public Area area(String name) {
        return areas.get(name);
    }

    /** A deep copy: its lists and map can be changed without touching these orders. */
    public ConstructOrders copy() {
        ConstructOrders o = new ConstructOrders();
        o.mode = mode;
        o.job = job;
        o.stance = stance;
        o.areas = new LinkedHashMap<>(areas);
        o.filter = new ArrayList<>(filter);
        o.allies = new ArrayList<>(allies);
        o.enemies = new ArrayList<>(enemies);
        o.supplies = new ArrayList<>(supplies);
        o.patrol = new ArrayList<>(patrol);
        o.guard = guard;
        o.program = program;
        o.deliver = deliver;
        o.keepLoaded = keepLoaded;
        o.buildId = buildId;
        return o;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("mode", mode.name());
        t.putString("job", job.name());
        t.putString("stance", stance.name());
        CompoundTag a = new CompoundTag();
        areas.forEach((name, area) -> a.put(name, area.save()));
        t.put("areas", a);
        t.put("filter", strings(filter));
        t.put("allies", strings(allies));
        t.put("enemies", strings(enemies));
        ListTag s = new ListTag();
        for (Supply sup : supplies) {
            CompoundTag c = new CompoundTag();
            c.putString("item", sup.item());
            c.putInt("count", sup.count());
            s.add(c);
        }
        t.put("supplies", s);
        long[] points = new long[patrol.size()];
        for (int i = 0; i < points.length; i++) points[i] = patrol.get(i).asLong();
        t.putLongArray("patrol", points);
        if (guard != null) t.putLong("guard", guard.asLong());
        if (!program.isEmpty()) t.put("program", program.save());
        t.putBoolean("deliver", deliver);
        t.putBoolean("keepLoaded", keepLoaded);
        t.putInt("buildId", buildId);
        return t;
    }

    /**
     * Reads orders back; anything missing or unknown keeps its default, and keys other than the
     * orders' own (the screen's xp, needs and places) are ignored.
     */
    public static ConstructOrders load(CompoundTag t) {
        ConstructOrders o = new ConstructOrders();
        o.mode = named(Mode.class, t.getString("mode"), o.mode);
        o.job = named(Job.class, t.getString("job"), o.job);
        o.stance = named(Stance.class, t.getString("stance"), o.stance);
        CompoundTag a = t.getCompound("areas");
        for (String name : AREA_NAMES) {
            Area area = Area.load(a.get(name));
            if (area != null) o.areas.put(name, area);
        }
        o.filter = strings(t.getList("filter", Tag.TAG_STRING));
        o.allies = strings(t.getList("allies", Tag.TAG_STRING));
        o.enemies = strings(t.getList("enemies", Tag.TAG_STRING));
        for (Tag e : t.getList("supplies", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) e;
            String item = c.getString("item");
            if (!item.isEmpty()) o.supplies.add(new Supply(item, c.getInt("count")));
        }
        for (long p : t.getLongArray("patrol")) o.patrol.add(BlockPos.of(p));
        o.guard = t.contains("guard") ? BlockPos.of(t.getLong("guard")) : null;
        o.program = Program.load(t.getCompound("program"));
        if (t.contains("deliver")) o.deliver = t.getBoolean("deliver");
        o.keepLoaded = t.getBoolean("keepLoaded");
        o.buildId = t.getInt("buildId");
        return o;
    }

    private static ListTag strings(List<String> list) {
        ListTag l = new ListTag();
        for (String s : list) l.add(StringTag.valueOf(s));
        return l;
    }

    private static List<String> strings(ListTag l) {
        List<String> out = new ArrayList<>(l.size());
        for (int i = 0; i < l.size(); i++) out.add(l.getString(i));
        return out;
    }

    private static <E extends Enum<E>> E named(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
