/*
 * Builds the dimension-type and level-stem registries from three built-in types and classpath
 * JSON, and provides the classpath scanner that DataRegistries reuses. load registers the built-in
 * types, makes one stem per vanilla level and per data/NS/dimension file, registers every stem,
 * and then freezes both registries. type resolves a "type" reference lazily: a type id that is not
 * registered yet is read from the dimension_type files only when something first names it. files
 * merges every "data" root the class loader exposes, opening jar roots as zip file systems and
 * reading directories directly, while scan keeps the first text found for each id.
 */
package io.github.gartetec.waywardcraft.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * The host's loading of dimensions from data: vanilla's dimension types, then every
 * data/NS/dimension/NAME.json on the classpath (its "type" names a dimension type, vanilla's or a
 * data/NS/dimension_type/NAME.json, or holds one inline). Fills the DIMENSION_TYPE and LEVEL_STEM
 * registries of the server's registry access; there is no chunk generator (the host lays a floor).
 */
final class Dimensions {
    private Dimensions() {}

    /** The host's overworld, Nether and End first, then the data's dimensions by id. */
    static Map<ResourceLocation, LevelStem> load(RegistryAccess registries) {
        Registry<DimensionType> types = registries.registryOrThrow(Registries.DIMENSION_TYPE);
        Registry<LevelStem> stems = registries.registryOrThrow(Registries.LEVEL_STEM);
        // The arguments follow parse's order: fixed time, skylight, ceiling, min y, height,
        // logical height. The overworld has no fixed time, a skylight, no ceiling, and spans 384
        // blocks from -64. Because these three are registered first, a dimension_type file with
        // one of their ids is never read.
        Registry.register(types, "minecraft:overworld", new DimensionType(OptionalLong.empty(), true, false, -64, 384, 384));
        Registry.register(types, "minecraft:the_nether", new DimensionType(OptionalLong.of(18000L), false, true, 0, 256, 128));
        Registry.register(types, "minecraft:the_end", new DimensionType(OptionalLong.of(6000L), false, false, 0, 256, 256));
        // The type files are read once and consulted only for ids that are not registered yet.
        Map<ResourceLocation, String> typeFiles = files("dimension_type");
        Map<ResourceLocation, LevelStem> out = new LinkedHashMap<>();
        for (ResourceKey<Level> vanilla : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            // Each vanilla id is wrapped as a JSON string, so it resolves exactly like a file's
            // "type" string; every stem gets a null generator.
            out.put(vanilla.location(), new LevelStem(type(types, typeFiles, new JsonPrimitive(vanilla.location().toString())), null));
        }
        files("dimension").forEach((id, text) -> {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            // A data file with a vanilla id replaces that stem's value, but the LinkedHashMap
            // keeps its first position, so the three vanilla levels still come first.
            out.put(id, new LevelStem(type(types, typeFiles, json.get("type")), null));
        });
        // Stems are registered in the map's order: vanilla levels first, then the data's
        // dimensions in id order.
        out.forEach((id, stem) -> Registry.register(stems, id, stem));
        ((MappedRegistry<DimensionType>) types).freeze();
        ((MappedRegistry<LevelStem>) stems).freeze();
        return out;
    }

    /** The dimension type a "type" field gives: an id (registered, or read from its file once) or an inline object. */
    private static Holder<DimensionType> type(Registry<DimensionType> types, Map<ResourceLocation, String> files, JsonElement ref) {
        // An inline type is parsed on each reference and is not registered; it is wrapped in a
        // direct holder.
        if (ref.isJsonObject()) return Holder.direct(parse(ref.getAsJsonObject()));
        ResourceLocation id = ResourceLocation.parse(ref.getAsString());
        ResourceKey<DimensionType> key = ResourceKey.create(Registries.DIMENSION_TYPE, id);
        // A type is registered the first time it is named, so two dimensions that name the same
        // file share one registry entry.
        if (!types.containsKey(key)) {
            String text = files.get(id);
            // An id that is neither registered nor backed by a dimension_type file throws, which
            // aborts the whole load.
            if (text == null) throw new IllegalStateException("Unknown dimension type " + id);
            Registry.register(types, key, parse(JsonParser.parseString(text).getAsJsonObject()));
        }
        return types.getHolder(key).orElseThrow();
    }

    private static DimensionType parse(JsonObject json) {
        // "fixed_time" is optional; the other five fields are required, and a missing one makes
        // get return null so the getter throws.
        return new DimensionType(json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty(),
                json.get("has_skylight").getAsBoolean(), json.get("has_ceiling").getAsBoolean(),
                json.get("min_y").getAsInt(), json.get("height").getAsInt(), json.get("logical_height").getAsInt());
    }

    /** Every data/NS/DIR/PATH.json on the classpath, as NS:PATH to its text, sorted by id. */
    static Map<ResourceLocation, String> files(String dir) {
        // The TreeMap gives callers a stable iteration order by ResourceLocation, whatever order
        // the roots are found in.
        Map<ResourceLocation, String> out = new TreeMap<>();
        try {
            // Every classpath root that contains a "data" entry is returned, in the class loader's
            // order, which decides which root wins a duplicate id.
            Enumeration<URL> roots = Dimensions.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("jar")) {
                    // The URL is cut just after "!/", so jar:file:/libs/a.jar!/data becomes
                    // jar:file:/libs/a.jar!/, the root of that jar's file system.
                    String jar = url.toString().substring(0, url.toString().indexOf("!/") + 2);
                    // The file system is closed after each scan, so a later call can open the same
                    // jar again.
                    try (FileSystem fs = FileSystems.newFileSystem(URI.create(jar), Map.of())) {
                        scan(fs.getPath("/data"), dir, out);
                    }
                } else {
                    scan(Path.of(url.toURI()), dir, out);
                }
            }
        } catch (Exception e) {
            // Any I/O or URI failure is rethrown unchecked, naming the folder that was being read.
            throw new IllegalStateException("Could not read data/*/" + dir, e);
        }
        return out;
    }

    private static void scan(Path data, String dir, Map<ResourceLocation, String> out) throws IOException {
        List<Path> namespaces = new ArrayList<>();
        // Namespaces are collected first so the listing stream is closed before the walks begin.
        try (Stream<Path> list = Files.list(data)) {
            list.forEach(namespaces::add);
        }
        for (Path ns : namespaces) {
            Path root = ns.resolve(dir);
            // Namespaces without this folder are skipped.
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> walk = Files.walk(root)) {
                // The walk is recursive, so subfolders become path segments:
                // data/ns/recipe/tools/axe.json gives ns:tools/axe.
                for (Path file : walk.filter(f -> f.toString().endsWith(".json")).toList()) {
                    // Separators are turned into forward slashes so ids are the same on every
                    // platform.
                    String path = root.relativize(file).toString().replace('\\', '/');
                    // A directory name from a jar file system can carry a trailing slash; removing
                    // it keeps the namespace bare.
                    String name = ns.getFileName().toString().replace("/", "");
                    // The last five characters, ".json", are dropped; putIfAbsent keeps the text
                    // from the first root that has the id.
                    out.putIfAbsent(ResourceLocation.fromNamespaceAndPath(name, path.substring(0, path.length() - 5)),
                            Files.readString(file, StandardCharsets.UTF_8));
                }
            }
        }
    }
}
