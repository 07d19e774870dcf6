// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Dynamic: a value together with the ops that read it.
package com.mojang.serialization;

/**
 * Unlike the library's Dynamic, this stub lacks readers such as get and asInt.
 */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        if (outOps == (DynamicOps<?>) ops) return (Dynamic<R>) this;
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    @Override
    public String toString() {
        return ops + "[" + value + "]";
    }
}
