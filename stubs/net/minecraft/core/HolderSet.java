// Stand-in for Minecraft's net.minecraft.core.HolderSet: only what WaywardCraft uses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }
    default int size() { return contents().size(); }
    default Holder<T> get(int i) { return contents().get(i); }
    default boolean contains(Holder<T> h) { return contents().contains(h); }
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(Arrays.asList(holders)); }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(new ArrayList<>(holders)); }

    static <T> Direct<T> empty() { return new Direct<>(List.of()); }

    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }

        @Override public List<Holder<T>> contents() { return contents; }
        @Override public String toString() { return "DirectSet" + contents; }
    }

    /** A tag's entries, read from the owning registry each time they are asked for. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final Supplier<List<Holder<T>>> contents;

        Named(TagKey<T> key, Supplier<List<Holder<T>>> contents) {
            this.key = key;
            this.contents = contents;
        }

        public TagKey<T> key() { return key; }
        /**
         * Never fails here, whereas in Minecraft a named set whose tag has not been bound yet
         * throws IllegalStateException.
         */
        @Override public List<Holder<T>> contents() { return contents.get(); }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "NamedSet(" + key + ")" + contents(); }
    }
}
