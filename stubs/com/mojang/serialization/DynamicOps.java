// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps: how a codec reads and writes one data format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number i);

    DataResult<String> getStringValue(T input);

    T createString(String value);

    DataResult<T> mergeToList(T list, T value);

    DataResult<T> mergeToMap(T map, T key, T value);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    T remove(T input, String key);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default DataResult<T> mergeToList(T list, List<T> values) {
        DataResult<T> result = DataResult.success(list);
        for (T v : values) result = result.flatMap(l -> mergeToList(l, v));
        return result;
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> e : values.entrySet()) result = result.flatMap(m -> mergeToMap(m, e.getKey(), e.getValue()));
        return result;
    }

    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (prefix != null && !Objects.equals(prefix, empty()))
            return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
        return DataResult.success(value);
    }

    /** The map's entries, looked up by their string keys. */
    default DataResult<MapLike<T>> getMap(T input) {
        // Keys are looked up by their string value, so an entry with a non-string key stays in
        // entries() but get cannot find it, and a repeated key keeps its last value. The library's
        // getMap instead collects the raw pairs through MapLike.forMap and gives an error when a
        // key repeats.
        return getMapValues(input).map(stream -> {
            List<Pair<T, T>> entries = stream.toList();
            Map<String, T> byName = new LinkedHashMap<>();
            for (Pair<T, T> e : entries) getStringValue(e.getFirst()).result().ifPresent(k -> byName.put(k, e.getSecond()));
            return new MapLike<T>() {
                @Override
                public T get(T key) {
                    return getStringValue(key).result().map(byName::get).orElse(null);
                }

                @Override
                public T get(String key) {
                    return byName.get(key);
                }

                @Override
                public Stream<Pair<T, T>> entries() {
                    return entries.stream();
                }

                @Override
                public String toString() {
                    return "MapLike[" + byName + "]";
                }
            };
        });
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder.MapBuilder<>(this);
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElseGet(Stream::empty).map(e -> convertTo(outOps, e)));
    }

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElseGet(Stream::empty)
                .map(e -> Pair.of(convertTo(outOps, e.getFirst()), convertTo(outOps, e.getSecond()))));
    }
}
