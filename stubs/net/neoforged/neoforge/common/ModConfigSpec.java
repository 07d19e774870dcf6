// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: only what WaywardCraft uses.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;
import org.tomlj.TomlArray;

/** A config spec: named values with defaults; get() answers the default until a file or set() gives another. */
public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void onLoad() {
        loaded = true;
    }

    @Override
    public void read(Function<String, Object> file) {
        for (ConfigValue<?> value : values.values()) {
            Object raw = file.apply(value.path);
            if (raw != null) value.read(raw instanceof TomlArray array ? array.toList() : raw);
        }
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> pendingComment = new ArrayList<>();

        public Builder comment(String... comment) {
            Collections.addAll(pendingComment, comment);
            return this;
        }

        private <V, C extends ConfigValue<V>> C add(C value) {
            value.comment = String.join("\n", pendingComment);
            pendingComment.clear();
            values.put(value.path, value);
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path, defaultValue) {
                @Override
                boolean valid(List<? extends T> v) {
                    return v != null && v.stream().allMatch(elementValidator);
                }
            });
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        private final T defaultValue;
        private T value;
        String comment = "";

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        boolean valid(T v) {
            return v != null;
        }

        @Override
        public T get() {
            // Before any load this stub answers the default, unlike NeoForge, which throws an
            // IllegalStateException when a value is read before its config is loaded.
            return value;
        }

        /** Sets the value; one its validator rejects is replaced by the default. */
        public void set(T v) {
            value = valid(v) ? v : defaultValue;
        }

        /** A file's value: TOML integers are longs; one of the wrong kind is replaced by the default. */
        @SuppressWarnings("unchecked")
        void read(Object raw) {
            if (raw instanceof Long l && defaultValue instanceof Integer) raw = l == l.intValue() ? (Object) l.intValue() : null;
            if (raw instanceof Number n && defaultValue instanceof Double) raw = n.doubleValue();
            boolean sameKind = defaultValue instanceof List ? raw instanceof List : defaultValue.getClass().isInstance(raw);
            set(sameKind ? (T) raw : defaultValue);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Integer v) {
            return v != null && v >= min && v <= max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Double v) {
            return v != null && v >= min && v <= max;
        }
    }
}
