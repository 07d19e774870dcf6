// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.registry.SupernaturalRegistry: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.registry;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * One of the core's own registries (spells, abilities, races, artifacts). Entries are added at once
 * when a SupernaturalDeferredRegister registers them, and each is built lazily, once, on first get.
 */
public final class SupernaturalRegistry<T> {
    private final String name;
    private final Map<ResourceLocation, RegistrySupplier<T>> entries = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    public SupernaturalRegistry(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    RegistrySupplier<T> add(ResourceLocation id, Supplier<? extends T> factory) {
        if (entries.containsKey(id)) throw new IllegalStateException("Duplicate " + name + " id " + id);
        RegistrySupplier<T> s = new RegistrySupplier<>(this, id, factory);
        entries.put(id, s);
        return s;
    }

    void bind(T value, ResourceLocation id) {
        ids.put(value, id);
    }

    /** The entry under this id, built on first use; null when nothing is registered there. */
    public T get(ResourceLocation id) {
        if (id == null) return null;
        RegistrySupplier<T> s = entries.get(id);
        return s == null ? null : s.get();
    }

    /** The id of a registered entry, or null. */
    public ResourceLocation getId(T value) {
        if (value == null) return null;
        return ids.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return entries.containsKey(id);
    }

    public Set<ResourceLocation> keys() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /** Builds every entry, so that ids are bound before the game runs. */
    public void resolveAll() {
        for (RegistrySupplier<T> s : entries.values()) s.get();
    }
}
