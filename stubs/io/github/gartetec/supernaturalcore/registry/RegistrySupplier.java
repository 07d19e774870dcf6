// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.registry.RegistrySupplier: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.registry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A registered entry: built once on first get and then always the same instance. */
public final class RegistrySupplier<T> implements Supplier<T> {
    private final SupernaturalRegistry<T> registry;
    private final ResourceLocation id;
    private Supplier<? extends T> factory;
    private T value;

    RegistrySupplier(SupernaturalRegistry<T> registry, ResourceLocation id, Supplier<? extends T> factory) {
        this.registry = registry;
        this.id = id;
        this.factory = factory;
    }

    @Override
    public synchronized T get() {
        if (value == null) {
            T v = factory.get();
            if (v == null) throw new IllegalStateException("Registry entry " + id + " built null");
            value = v;
            factory = null;
            registry.bind(v, id);
            if (v instanceof Named n) n.setRegistryName(id);
        }
        return value;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** Entries that keep their own registry name (spells, abilities, races, artifacts). */
    public interface Named {
        void setRegistryName(ResourceLocation id);
    }
}
