// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: only what WaywardCraft uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public IntArrayTag(List<? extends Number> values) {
        this.data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).intValue();
    }

    public int[] getAsIntArray() { return data; }

    @Override public byte getId() { return 11; }
    @Override public byte getElementType() { return 3; }
    @Override public IntArrayTag copy() { return new IntArrayTag(Arrays.copyOf(data, data.length)); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override public int size() { return data.length; }
    @Override public IntTag get(int i) { return IntTag.valueOf(data[i]); }

    @Override public IntTag set(int i, IntTag t) {
        int old = data[i];
        data[i] = t.getAsInt();
        return IntTag.valueOf(old);
    }

    @Override public void add(int i, IntTag t) {
        int[] n = new int[data.length + 1];
        System.arraycopy(data, 0, n, 0, i);
        n[i] = t.getAsInt();
        System.arraycopy(data, i, n, i + 1, data.length - i);
        data = n;
    }

    @Override public IntTag remove(int i) {
        int old = data[i];
        int[] n = new int[data.length - 1];
        System.arraycopy(data, 0, n, 0, i);
        System.arraycopy(data, i + 1, n, i, data.length - i - 1);
        data = n;
        return IntTag.valueOf(old);
    }

    @Override public boolean setTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        data[i] = n.getAsInt();
        return true;
    }

    @Override public boolean addTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        add(i, IntTag.valueOf(n.getAsInt()));
        return true;
    }

    @Override public String getAsString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) sb.append(i > 0 ? "," : "").append(data[i]).append("");
        return sb.append(']').toString();
    }

    @Override public boolean equals(Object o) { return this == o || (o instanceof IntArrayTag a && Arrays.equals(data, a.data)); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
