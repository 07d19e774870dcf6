// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: only what WaywardCraft uses.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    /** Reads every data/<namespace>/advancement/<path>.json on the classpath, as the server's data load does. */
    void load() {
        advancements.clear();
        try {
            Enumeration<URL> roots = ServerAdvancementManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    String jar = url.toString().substring(0, url.toString().indexOf("!/"));
                    try (FileSystem fs = FileSystems.newFileSystem(URI.create(jar), Map.of())) {
                        scan(fs.getPath("/data"));
                    }
                } else {
                    scan(Path.of(url.toURI()));
                }
            }
        } catch (Exception e) {
            // Unlike Minecraft, which logs a file it cannot parse and goes on loading the rest,
            // any bad file here fails the whole load.
            throw new IllegalStateException("Could not read the advancements", e);
        }
    }

    private void scan(Path data) throws Exception {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.toList()) {
                Path dir = ns.resolve("advancement");
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        String rel = dir.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                rel.substring(0, rel.length() - 5));
                        JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                        advancements.put(id, new AdvancementHolder(id, parse(json)));
                    }
                }
            }
        }
    }

    /** The parent and the criteria: all of them are needed unless "requirements" groups them. */
    private static Advancement parse(JsonObject json) {
        // Only the parent and the criterion names are kept. Unlike Minecraft, the display, the
        // rewards and each criterion's trigger and conditions are not read, so none of them is
        // checked.
        Optional<ResourceLocation> parent = json.has("parent")
                ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty();
        List<String> criteria = json.has("criteria") ? List.copyOf(json.getAsJsonObject("criteria").keySet()) : List.of();
        AdvancementRequirements requirements = AdvancementRequirements.allOf(criteria);
        if (json.has("requirements")) {
            List<List<String>> groups = new ArrayList<>();
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement name : (JsonArray) group) names.add(name.getAsString());
                groups.add(List.copyOf(names));
            }
            // Unlike Minecraft, the groups are not checked against the criteria, so a group naming
            // an unknown criterion, or a criterion left out of every group, is accepted.
            requirements = new AdvancementRequirements(List.copyOf(groups));
        }
        return new Advancement(parent, requirements);
    }
}
