// Stand-in for Minecraft's net.minecraft.core.Holder: only what WaywardCraft uses.
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean isBound();

    Optional<ResourceKey<T>> unwrapKey();

    default Stream<TagKey<T>> tags() { return Stream.empty(); }

    default boolean is(TagKey<T> tag) { return tags().anyMatch(tag::equals); }

    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    default boolean is(Predicate<ResourceKey<T>> test) { return unwrapKey().map(test::test).orElse(false); }

    default boolean is(Holder<T> other) { return unwrapKey().isPresent() ? unwrapKey().equals(other.unwrapKey()) : value() == other.value(); }

    /** NeoForge: the key of a registered holder. */
    default ResourceKey<T> getKey() { return unwrapKey().orElse(null); }

    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean isBound() { return true; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private T value;

        Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        void bindValue(T v) { this.value = v; }

        @Override public boolean isBound() { return value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        /**
         * Tags are worked out from the owner on every call, so this never fails; Minecraft's
         * Reference throws IllegalStateException until its registry has bound tags.
         */
        @Override public Stream<TagKey<T>> tags() { return owner == null ? Stream.empty() : owner.tagsOf(this); }
        @Override public boolean is(TagKey<T> tag) { return owner != null && owner.tagContains(tag, this); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
