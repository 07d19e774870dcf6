// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: only what WaywardCraft uses.
package net.minecraft.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/**
 * A registry kept in real maps. Tags come from data/<ns>/tags/<registry>/<name>.json files on the
 * classpath (read when a tag is first asked for) plus what code binds with bindTags.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<String>> fileTags = new HashMap<>();
    private final Set<TagKey<T>> tagsWithFiles = new HashSet<>();
    private final Map<TagKey<T>, Set<Holder<T>>> boundTags = new LinkedHashMap<>();
    private final Map<DataMapType<T, ?>, Map<ResourceKey<T>, ?>> dataMaps = new HashMap<>();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value, RegistrationInfo info) {
        if (frozen) throw new IllegalStateException("Registry is already frozen (trying to add key " + k + ")");
        if (value == null) throw new NullPointerException("value for " + k);
        Holder.Reference<T> existing = byKey.get(k);
        if (existing != null && existing.isBound()) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = existing != null ? existing : new Holder.Reference<>(this, k, null);
        ref.bindValue(value);
        byKey.put(k, ref);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(ref);
        return ref;
    }

    /**
     * Only sets the flag: unlike Minecraft's freeze, it does not check that every holder is bound
     * or throw for unbound ones.
     */
    public void freeze() { frozen = true; }
    public void unfreeze() { frozen = false; }

    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? null : r.key().location();
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override public int getId(T value) { return toId.getOrDefault(value, -1); }

    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }

    @Override public int size() { return byKey.size(); }

    @Override public T get(ResourceKey<T> k) {
        Holder.Reference<T> r = k == null ? null : byKey.get(k);
        return r == null || !r.isBound() ? null : r.value();
    }

    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r == null || !r.isBound() ? null : r.value();
    }

    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }

    @Override public Set<ResourceKey<T>> registryKeySet() { return Collections.unmodifiableSet(byKey.keySet()); }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byKey.values()) if (r.isBound()) out.add(new AbstractMap.SimpleImmutableEntry<>(r.key(), r.value()));
        return out;
    }

    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override public boolean containsKey(ResourceKey<T> k) { return byKey.containsKey(k); }

    @Override public Stream<T> stream() { return holders().map(Holder.Reference::value); }

    @Override public Iterator<T> iterator() { return stream().iterator(); }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        return Optional.ofNullable(byKey.get(k)).filter(Holder.Reference::isBound);
    }

    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }

    @Override public Stream<Holder.Reference<T>> holders() {
        return new ArrayList<>(byId).stream().filter(Holder.Reference::isBound);
    }

    // ---- tags ----

    private String tagDirectory() {
        ResourceLocation r = key.location();
        return "minecraft".equals(r.getNamespace()) ? r.getPath() : r.getNamespace() + "/" + r.getPath();
    }

    /** The raw entries of the tag's data files ("id", "#tag", "id?" for optional), read once. */
    private synchronized List<String> fileEntries(TagKey<T> tag) {
        return fileTags.computeIfAbsent(tag, t -> {
            List<String> entries = new ArrayList<>();
            String path = "data/" + t.location().getNamespace() + "/tags/" + tagDirectory() + "/" + t.location().getPath() + ".json";
            try {
                ClassLoader cl = MappedRegistry.class.getClassLoader();
                Enumeration<URL> urls = cl.getResources(path);
                while (urls.hasMoreElements()) {
                    tagsWithFiles.add(t);
                    try (InputStream in = urls.nextElement().openStream()) {
                        JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        if (!root.isJsonObject()) continue;
                        JsonObject o = root.getAsJsonObject();
                        if (o.has("replace") && o.get("replace").getAsBoolean()) entries.clear();
                        JsonArray values = o.has("values") ? o.getAsJsonArray("values") : new JsonArray();
                        // An object entry keeps only its id, so its required flag is ignored, and
                        // collect later skips an unregistered id silently, whereas Minecraft fails
                        // to load a tag with a missing required entry.
                        for (JsonElement v : values) {
                            if (v.isJsonPrimitive()) entries.add(v.getAsString());
                            else if (v.isJsonObject() && v.getAsJsonObject().has("id")) entries.add(v.getAsJsonObject().get("id").getAsString());
                        }
                    }
                }
            } catch (Exception e) {
                // an unreadable tag file leaves the tag as code binds it
            }
            return entries;
        });
    }

    private synchronized boolean hasTag(TagKey<T> tag) {
        fileEntries(tag);
        return boundTags.containsKey(tag) || tagsWithFiles.contains(tag);
    }

    private void collect(TagKey<T> tag, Set<Holder<T>> out, Set<TagKey<T>> seen) {
        if (!seen.add(tag)) return;
        for (String entry : fileEntries(tag)) {
            if (entry.startsWith("#")) {
                ResourceLocation id = ResourceLocation.tryParse(entry.substring(1));
                if (id != null) collect(TagKey.create(key, id), out, seen);
            } else {
                ResourceLocation id = ResourceLocation.tryParse(entry);
                Holder.Reference<T> r = id == null ? null : byLocation.get(id);
                if (r != null && r.isBound()) out.add(r);
            }
        }
        Set<Holder<T>> bound = boundTags.get(tag);
        if (bound != null) out.addAll(bound);
    }

    synchronized List<Holder<T>> tagContents(TagKey<T> tag) {
        Set<Holder<T>> out = new LinkedHashSet<>();
        collect(tag, out, new HashSet<>());
        return List.copyOf(out);
    }

    boolean tagContains(TagKey<T> tag, Holder<T> holder) { return tagContents(tag).contains(holder); }

    Stream<TagKey<T>> tagsOf(Holder<T> holder) { return getTagNames().filter(t -> tagContains(t, holder)); }

    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return hasTag(tag) ? Optional.of(getOrCreateTag(tag)) : Optional.empty();
    }

    @Override public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return new HolderSet.Named<>(tag, () -> tagContents(tag)); }

    @Override public synchronized Stream<TagKey<T>> getTagNames() {
        Set<TagKey<T>> names = new LinkedHashSet<>(boundTags.keySet());
        names.addAll(tagsWithFiles);
        return new ArrayList<>(names).stream();
    }

    @Override public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
        // Adds to earlier bindings of the same tag and leaves other tags alone, unlike Minecraft's
        // bindTags, which replaces the registry's whole tag set.
        tags.forEach((t, list) -> boundTags.computeIfAbsent(t, x -> new LinkedHashSet<>()).addAll(list));
    }

    // ---- lookups and data maps ----

    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<T>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }
            @Override public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
            @Override public Stream<HolderSet.Named<T>> listTags() { return self.getTagNames().map(self::getOrCreateTag); }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }
            @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return self.getTag(tag); }
        };
    }

    @SuppressWarnings("unchecked")
    @Override public synchronized <A> Map<ResourceKey<T>, A> getDataMap(DataMapType<T, A> type) {
        // Data maps are never loaded from data files here: each type starts as an empty, mutable
        // map that only code fills, whereas NeoForge reads them from data packs.
        return (Map<ResourceKey<T>, A>) dataMaps.computeIfAbsent(type, t -> new HashMap<>());
    }

    @Override public String toString() { return "Registry[" + key.location() + " (" + size() + ")]"; }

}
