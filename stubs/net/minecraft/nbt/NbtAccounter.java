// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: only what WaywardCraft uses.
package net.minecraft.nbt;

/**
 * Only byte usage is tracked here, and the limit throws a plain RuntimeException; the game's
 * accounter also counts nesting depth and throws its own exception type.
 */
public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
}
