// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.network.Changeable: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.network;

/** A value a hook may read and replace (damage amount, effect instance). */
public final class Changeable<T> {
    private T value;

    public Changeable(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
