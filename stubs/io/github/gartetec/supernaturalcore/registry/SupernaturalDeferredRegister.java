// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.registry.SupernaturalDeferredRegister: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.registry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Registers into a core registry at once, from static initialisers; nothing waits for an event.
 * The entry's instance is built lazily on first get().
 */
public final class SupernaturalDeferredRegister<T> {
    private final SupernaturalRegistry<T> registry;
    private final String namespace;

    private SupernaturalDeferredRegister(SupernaturalRegistry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> SupernaturalDeferredRegister<T> create(SupernaturalRegistry<T> registry, String namespace) {
        return new SupernaturalDeferredRegister<>(registry, namespace);
    }

    public RegistrySupplier<T> register(String path, Supplier<? extends T> factory) {
        return registry.add(ResourceLocation.fromNamespaceAndPath(namespace, path), factory);
    }
}
