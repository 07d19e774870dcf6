// Stand-in for Minecraft's net.minecraft.stats.StatType: only what WaywardCraft uses.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A kind of statistic, with one Stat per value (block, item, custom id ...). */
public class StatType<T> {
    private final Map<T, Stat<T>> map = new HashMap<>();

    public Stat<T> get(T value) {
        return map.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public boolean contains(T value) {
        return map.containsKey(value);
    }
}
