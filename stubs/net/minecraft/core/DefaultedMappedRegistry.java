// Stand-in for Minecraft's net.minecraft.core.DefaultedMappedRegistry: only what WaywardCraft uses.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A mapped registry whose unknown names and values fall back to the entry under the default key. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override public ResourceLocation getDefaultKey() { return defaultKey; }

    /**
     * The default is looked up on every call, and nothing checks that it was ever registered,
     * whereas Minecraft's freeze fails when the default entry is missing.
     */
    private T defaultValue() { return super.get(defaultKey); }

    @Override public T get(ResourceLocation id) {
        T v = super.get(id);
        return v != null ? v : defaultValue();
    }

    @Override public T get(ResourceKey<T> key) {
        T v = super.get(key);
        return v != null ? v : defaultValue();
    }

    @Override public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(super.get(id)); }

    @Override public Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(super.get(key)); }

    @Override public ResourceLocation getKey(T value) {
        ResourceLocation k = super.getKey(value);
        return k != null ? k : defaultKey;
    }

    @Override public T byId(int id) {
        T v = super.byId(id);
        return v != null ? v : defaultValue();
    }
}
