// Stand-in for Minecraft's net.minecraft.stats.Stat: only what WaywardCraft uses.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    protected Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    /**
     * Prints only the value, while Minecraft's Stat prints its name and formatter.
     */
    @Override
    public String toString() {
        return "Stat{" + value + "}";
    }
}
