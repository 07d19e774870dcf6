// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.RecordBuilder: collects the fields of a map being encoded.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
        if (key.isError()) return withErrorsFrom(key);
        return add(key.getOrThrow(), value);
    }

    /** The plain builder: keeps the fields in order and the first errors, then merges them into the prefix. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private final List<String> errors = new ArrayList<>();

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            // An Error value adds only its message, never its partial value, so that field is left
            // out. The library's MapBuilder still appends the partial value when there is one.
            if (value instanceof DataResult.Success<T> s) return add(key, s.value());
            return withErrorsFrom(value);
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.error().ifPresent(e -> errors.add(e.message()));
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            if (!errors.isEmpty()) {
                String msg = String.join("; ", errors);
                return DataResult.error(() -> msg);
            }
            if (prefix == null || Objects.equals(prefix, ops.empty())) return DataResult.success(ops.createMap(entries.stream()));
            DataResult<T> result = DataResult.success(prefix);
            for (Pair<T, T> e : entries) result = result.flatMap(m -> ops.mergeToMap(m, e.getFirst(), e.getSecond()));
            return result;
        }
    }
}
