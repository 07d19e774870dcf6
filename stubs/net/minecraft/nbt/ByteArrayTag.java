// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: only what WaywardCraft uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public ByteArrayTag(List<? extends Number> values) {
        this.data = new byte[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
    }

    public byte[] getAsByteArray() { return data; }

    @Override public byte getId() { return 7; }
    @Override public byte getElementType() { return 1; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(Arrays.copyOf(data, data.length)); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }

    @Override public int size() { return data.length; }
    @Override public ByteTag get(int i) { return ByteTag.valueOf(data[i]); }

    @Override public ByteTag set(int i, ByteTag t) {
        byte old = data[i];
        data[i] = t.getAsByte();
        return ByteTag.valueOf(old);
    }

    @Override public void add(int i, ByteTag t) {
        byte[] n = new byte[data.length + 1];
        System.arraycopy(data, 0, n, 0, i);
        n[i] = t.getAsByte();
        System.arraycopy(data, i, n, i + 1, data.length - i);
        data = n;
    }

    @Override public ByteTag remove(int i) {
        byte old = data[i];
        byte[] n = new byte[data.length - 1];
        System.arraycopy(data, 0, n, 0, i);
        System.arraycopy(data, i + 1, n, i, data.length - i - 1);
        data = n;
        return ByteTag.valueOf(old);
    }

    @Override public boolean setTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        data[i] = n.getAsByte();
        return true;
    }

    @Override public boolean addTag(int i, Tag t) {
        if (!(t instanceof NumericTag n)) return false;
        add(i, ByteTag.valueOf(n.getAsByte()));
        return true;
    }

    @Override public String getAsString() {
        StringBuilder sb = new StringBuilder("[B;");
        // Each element ends in a lowercase b here, where Minecraft writes byte arrays with an
        // uppercase B, as in [B;1B,2B].
        for (int i = 0; i < data.length; i++) sb.append(i > 0 ? "," : "").append(data[i]).append("b");
        return sb.append(']').toString();
    }

    @Override public boolean equals(Object o) { return this == o || (o instanceof ByteArrayTag a && Arrays.equals(data, a.data)); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
