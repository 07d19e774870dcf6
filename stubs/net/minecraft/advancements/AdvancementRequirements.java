// Stand-in for Minecraft's net.minecraft.advancements.AdvancementRequirements: only what WaywardCraft uses.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Groups of criterion names: every group needs at least one of its criteria done. */
public record AdvancementRequirements(List<List<String>> requirements) {
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    /** One group per criterion: all of them are needed. */
    public static AdvancementRequirements allOf(Iterable<String> criteria) {
        List<List<String>> groups = new java.util.ArrayList<>();
        for (String c : criteria) groups.add(List.of(c));
        return new AdvancementRequirements(List.copyOf(groups));
    }

    public boolean test(Predicate<String> done) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(done)) return false;
        }
        return true;
    }

    public Set<String> names() {
        Set<String> out = new LinkedHashSet<>();
        for (List<String> group : requirements) out.addAll(group);
        return out;
    }

    public int size() {
        return requirements.size();
    }
}
