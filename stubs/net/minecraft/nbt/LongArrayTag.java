// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: only what WaywardCraft uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public LongArrayTag(List<? extends Number> values) {
        this.data = new long[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).longValue();
    }

    public long[] getAsLongArray() { return data; }

    @Override public byte getId() { return 12; }
    @Override public byte getElementType() { return 4; }
    @Override public LongArrayTag copy() { return new LongArrayTag(Arrays.copyOf(data, data.length)); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override public int size() { return data.length; }
    @Override public LongTag get(int i) { return LongTag.valueOf(data[i]); }

    @Override public LongTag set(int i, LongTag t) {
        long old = data[i];
        data[i] = t.getAsLong();
        return LongTag.valueOf(old);
    }

    @Override public void add(int i, LongTag t) {
        long[] n = new long[data.length + 1];
        System.arraycopy(data, 0, n, 0, i);
        n[i] = t.getAsLong();
        System.arraycopy(data, i, n, i + 1, data.length - i);
        data = n;
    }

    @Override public LongTag remove(int i) {
        long old = data[i];
        long[] n = new long[data.length - 1];
        System.arraycopy(data, 0, n, 0, i);
        System.arraycopy(data, i + 1, n, i, data.length - i - 1);
        data = n;
        return LongTag.valueOf(old);
    }

    @Override public boolean setTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        data[i] = n.getAsLong();
        return true;
    }

    @Override public boolean addTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        add(i, LongTag.valueOf(n.getAsLong()));
        return true;
    }

    @Override public String getAsString() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) sb.append(i > 0 ? "," : "").append(data[i]).append("L");
        return sb.append(']').toString();
    }

    @Override public boolean equals(Object o) { return this == o || (o instanceof LongArrayTag a && Arrays.equals(data, a.data)); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
