// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: only what WaywardCraft uses.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override public <U> U convertTo(DynamicOps<U> out, Tag input) {
        return switch (input.getId()) {
            case Tag.TAG_END -> out.empty();
            case Tag.TAG_BYTE -> out.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> out.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> out.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> out.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> out.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> out.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_STRING -> out.createString(input.getAsString());
            case Tag.TAG_COMPOUND -> convertMap(out, input);
            // Any other id, including one no tag type uses, goes to convertList here; the game
            // throws IllegalStateException for an unknown tag type.
            default -> convertList(out, input);
        };
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    @Override public Tag createNumeric(Number n) { return DoubleTag.valueOf(n.doubleValue()); }
    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string");
    }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (list.getId() != Tag.TAG_END && !(list instanceof CollectionTag<?>))
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        List<Tag> all = new ArrayList<>();
        if (list instanceof CollectionTag<?> c) all.addAll(c);
        all.add(value);
        return DataResult.success(createList(all.stream()));
    }

    @Override public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map.getId() != Tag.TAG_END)
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(key.getAsString(), value);
        return DataResult.success(out);
    }

    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }

    @Override public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        map.forEach(p -> out.put(p.getFirst().getAsString(), p.getSecond()));
        return out;
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof CollectionTag<?> c) return DataResult.success(c.stream().map(t -> (Tag) t));
        return DataResult.error(() -> "Not a list");
    }

    /** Lists of bytes, ints or longs become array tags, as the game stores them; others become list tags. */
    @Override public Tag createList(Stream<Tag> input) {
        List<Tag> items = input.toList();
        if (!items.isEmpty()) {
            byte type = items.get(0).getId();
            boolean same = items.stream().allMatch(t -> t.getId() == type);
            if (same && type == Tag.TAG_BYTE) {
                byte[] a = new byte[items.size()];
                for (int i = 0; i < a.length; i++) a[i] = ((NumericTag) items.get(i)).getAsByte();
                return new ByteArrayTag(a);
            }
            if (same && type == Tag.TAG_INT) {
                int[] a = new int[items.size()];
                for (int i = 0; i < a.length; i++) a[i] = ((NumericTag) items.get(i)).getAsInt();
                return new IntArrayTag(a);
            }
            if (same && type == Tag.TAG_LONG) {
                long[] a = new long[items.size()];
                for (int i = 0; i < a.length; i++) a[i] = ((NumericTag) items.get(i)).getAsLong();
                return new LongArrayTag(a);
            }
        }
        ListTag out = new ListTag();
        out.addAll(items);
        return out;
    }

    @Override public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            CompoundTag out = c.copy();
            out.remove(key);
            return out;
        }
        return input;
    }

    @Override public String toString() { return "NBT"; }
}
