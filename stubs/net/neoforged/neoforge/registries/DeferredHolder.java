// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: only what WaywardCraft uses.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

/**
 * A registry entry known by key before it exists; get() reads it from the built-in registry of
 * its key, so it only works after that registry's RegisterEvent.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    @Nullable
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, valueName));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private Registry<R> registry() {
        return (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
    }

    @Nullable
    private Holder<R> bind() {
        if (holder == null) {
            Registry<R> registry = registry();
            if (registry != null) holder = registry.getHolder(key).filter(Holder::isBound).orElse(null);
        }
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T value() {
        // When the key's registry is missing from BuiltInRegistries.REGISTRY, this stub throws the
        // same NullPointerException as for an unbound value, while NeoForge throws an
        // IllegalStateException naming the missing registry.
        Holder<R> h = bind();
        if (h == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) h.value();
    }

    @Override
    public T get() {
        return value();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public boolean isBound() {
        return bind() != null;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        Holder<R> h = bind();
        return h == null ? Stream.empty() : h.tags();
    }

    @Override
    public boolean is(TagKey<R> tag) {
        Holder<R> h = bind();
        return h != null && h.is(tag);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return obj instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
