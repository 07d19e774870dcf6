package io.github.gartetec.waywardcraft.construct;

import io.github.gartetec.waywardcraft.magic.MagicSchool;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * A construct's skill state: points and progress per currency, the nodes it
 * has unlocked per tree, the pages it has read per school, and its race tree.
 */
public final class ConstructSkills {

    /** Progress needed for one point. */
    public static final double PER_POINT = 100.0;

    private final Map<ResourceLocation, Integer> points = new HashMap<>();
    private final Map<ResourceLocation, Double> progress = new HashMap<>();
    private final Map<ResourceLocation, Set<String>> unlocked = new HashMap<>();
    private final Map<String, Integer> pages = new HashMap<>();

    /** The id of the race tree the construct can use; empty for none. */
    public String raceTree = "";

    /** Points in one currency. Never negative. */
    public int points(ResourceLocation currency) {
        return points.getOrDefault(currency, 0);
    }

    /** The work so far, in unspent progress. */
    public double progress(ResourceLocation currency) {
        return progress.getOrDefault(currency, 0.0);
    }

    public void addPoints(ResourceLocation currency, int n) {
        // The total clamps at zero, so 3 points plus -5 leaves 0, not -2.
        points.put(currency, Math.max(0, points(currency) + n));
    }

    /**
     * Adds work to a counter and spends it into whole points. Returns how many
     * points it paid out.
     */
    public int addProgress(ResourceLocation currency, double amount) {
        double p = progress(currency) + amount;
        // Whole points are paid out and the remainder is kept. For example, 95 plus 12 gives 107,
        // which pays 1 point and keeps 7.
        int made = (int) Math.floor(p / PER_POINT);
        progress.put(currency, p - made * PER_POINT);
        if (made > 0) addPoints(currency, made);
        return made;
    }

    // --- unlocks --------------------------------------------------------------

    public boolean isUnlocked(ResourceLocation tree, String node) {
        Set<String> s = unlocked.get(tree);
        return s != null && s.contains(node);
    }

    public void unlock(ResourceLocation tree, String node) {
        // A LinkedHashSet keeps unlock order and ignores a repeat unlock.
        unlocked.computeIfAbsent(tree, k -> new LinkedHashSet<>()).add(node);
    }

    /** Drops one tree's unlocks wholesale. Returns which nodes went, so their rewards can be undone. */
    public Set<String> forget(ResourceLocation tree) {
        // The removed set is handed to the caller, and the construct no longer holds it.
        Set<String> had = unlocked.remove(tree);
        return had == null ? Set.of() : had;
    }

    public Map<ResourceLocation, Set<String>> unlocked() {
        // This returns the live map, so changes to it write straight into this state.
        return unlocked;
    }

    // --- pages --------------------------------------------------------------

    public int pages(MagicSchool school) {
        return pages.getOrDefault(school.id(), 0);
    }

    public void addPage(MagicSchool school) {
        pages.put(school.id(), pages(school) + 1);
    }

    /** A school is known once eight of its pages have been read. */
    public boolean knows(MagicSchool school) {
        // The page count has no upper limit. Reading more than eight pages changes nothing here.
        return pages(school) >= 8;
    }

    // --- persistence ----------------------------------------------------------

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();

        CompoundTag p = new CompoundTag();
        // Currency ids are saved as strings. On load, any key that does not parse back is dropped.
        points.forEach((k, v) -> p.putInt(k.toString(), v));
        t.put("points", p);

        CompoundTag pr = new CompoundTag();
        progress.forEach((k, v) -> pr.putDouble(k.toString(), v));
        t.put("progress", pr);

        CompoundTag u = new CompoundTag();
        unlocked.forEach((k, v) -> {
            ListTag l = new ListTag();
            for (String s : v) l.add(StringTag.valueOf(s));
            u.put(k.toString(), l);
        });
        t.put("unlocked", u);

        CompoundTag pg = new CompoundTag();
        // Pages are keyed by the school's id string, not by the enum.
        pages.forEach(pg::putInt);
        t.put("pages", pg);

        t.putString("raceTree", raceTree);
        return t;
    }

    public static ConstructSkills load(CompoundTag t) {
        ConstructSkills s = new ConstructSkills();

        CompoundTag p = t.getCompound("points");
        for (String k : p.getAllKeys()) {
            ResourceLocation rl = ResourceLocation.tryParse(k);
            if (rl != null) s.points.put(rl, p.getInt(k));
        }

        CompoundTag pr = t.getCompound("progress");
        for (String k : pr.getAllKeys()) {
            ResourceLocation rl = ResourceLocation.tryParse(k);
            if (rl != null) s.progress.put(rl, pr.getDouble(k));
        }

        CompoundTag u = t.getCompound("unlocked");
        for (String k : u.getAllKeys()) {
            ResourceLocation rl = ResourceLocation.tryParse(k);
            if (rl == null) continue;
            Set<String> set = new LinkedHashSet<>();
            // Only string entries are read. A list of any other type loads as empty.
            ListTag l = u.getList(k, Tag.TAG_STRING);
            for (int i = 0; i < l.size(); i++) set.add(l.getString(i));
            s.unlocked.put(rl, set);
        }

        CompoundTag pg = t.getCompound("pages");
        for (String k : pg.getAllKeys()) s.pages.put(k, pg.getInt(k));

        // A save with no raceTree loads as an empty string, which means no race tree.
        s.raceTree = t.getString("raceTree");
        return s;
    }
}
