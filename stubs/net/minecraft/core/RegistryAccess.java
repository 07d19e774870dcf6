// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: only what WaywardCraft uses.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    interface Frozen extends RegistryAccess {
    }

    /**
     * Built-in registries come from BuiltInRegistries.REGISTRY; any other key (damage types, dimension
     * types, enchantments, biomes, structures, level stems ...) gets its own MappedRegistry on first use.
     */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceLocation, MappedRegistry<?>> registries = new HashMap<>();

        public ImmutableRegistryAccess() {}

        @SuppressWarnings("unchecked")
        @Override
        public synchronized <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> builtIn = BuiltInRegistries.REGISTRY.get(key.location());
            if (builtIn != null) return Optional.of((Registry<E>) builtIn);
            // Unlike Minecraft, where a key with no registry gives an empty Optional, this stub
            // makes an empty MappedRegistry for any unknown key and keeps it, so registry never
            // comes back empty and registryOrThrow never throws.
            MappedRegistry<?> r = registries.computeIfAbsent(key.location(),
                    l -> new MappedRegistry<>((ResourceKey<? extends Registry<E>>) (ResourceKey<?>) key));
            return Optional.of((Registry<E>) r);
        }
    }
}
