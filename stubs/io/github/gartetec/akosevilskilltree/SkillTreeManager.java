// Stand-in for the akosevilskilltree mod's io.github.gartetec.akosevilskilltree.SkillTreeManager: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the trees: the server's, read from {@code data/<namespace>/skill_trees/<path>.json} on
 * the classpath when the server starts, and the client's, as the server sent them.
 */
public final class SkillTreeManager {
    private static final Map<ResourceLocation, SkillTree> SERVER = new LinkedHashMap<>();
    private static final Map<ResourceLocation, SkillTree> CLIENT = new LinkedHashMap<>();
    /** The JSON text of each server tree, as sent to clients. */
    static final Map<ResourceLocation, String> SOURCES = new LinkedHashMap<>();

    private SkillTreeManager() {}

    @Nullable
    public static SkillTree get(ResourceLocation id, boolean client) {
        return (client ? CLIENT : SERVER).get(id);
    }

    public static Iterable<SkillTree> serverTrees() {
        return List.copyOf(SERVER.values());
    }

    public static Iterable<SkillTree> clientTrees() {
        return List.copyOf(CLIENT.values());
    }

    /** Reads every tree file on the classpath. */
    static void load() {
        SERVER.clear();
        SOURCES.clear();
        try {
            Enumeration<URL> roots = SkillTreeManager.class.getClassLoader().getResources("data");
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
            throw new IllegalStateException("Could not read the skill trees", e);
        }
    }

    private static void scan(Path data) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.toList()) {
                Path dir = ns.resolve("skill_trees");
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        String name = file.getFileName().toString();
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                name.substring(0, name.length() - 5));
                        String text;
                        try (InputStream in = Files.newInputStream(file)) {
                            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        }
                        SERVER.put(id, parse(id, text));
                        SOURCES.put(id, text);
                    }
                }
            }
        }
    }

    /** Replaces the client's trees with those the server sent. */
    static void acceptClient(Map<ResourceLocation, String> trees) {
        CLIENT.clear();
        trees.forEach((id, text) -> CLIENT.put(id, parse(id, text)));
    }

    static SkillTree parse(ResourceLocation id, String text) {
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        ResourceLocation pointsId = ResourceLocation.parse(string(json, "points", id.toString()));
        Map<String, SkillNode> nodes = new LinkedHashMap<>();
        JsonObject skills = json.has("skills") ? json.getAsJsonObject("skills") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : skills.entrySet()) {
            nodes.put(e.getKey(), node(id, e.getKey(), e.getValue().getAsJsonObject()));
        }
        return new SkillTree(id, Component.literal(string(json, "title", id.getPath())),
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(string(json, "icon", "minecraft:book")))), pointsId,
                Component.literal(string(json, "points_name", "points")),
                ResourceLocation.parse(string(json, "background", "minecraft:textures/block/stone.png")),
                conditions(json), nodes);
    }

    private static SkillNode node(ResourceLocation tree, String id, JsonObject json) {
        List<String> parents = new ArrayList<>();
        if (json.has("parents")) json.getAsJsonArray("parents").forEach(p -> parents.add(p.getAsString()));
        JsonObject cost = json.has("cost") ? json.getAsJsonObject("cost") : new JsonObject();
        List<SkillNode.ItemRequirement> items = new ArrayList<>();
        if (cost.has("items")) {
            for (JsonElement e : cost.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                items.add(new SkillNode.ItemRequirement(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item.get("item").getAsString())),
                        item.has("count") ? item.get("count").getAsInt() : 1));
            }
        }
        List<SkillReward> rewards = new ArrayList<>();
        JsonArray rewardJson = json.has("rewards") ? json.getAsJsonArray("rewards") : new JsonArray();
        for (int i = 0; i < rewardJson.size(); i++) {
            rewards.add(SkillReward.fromJson(rewardJson.get(i).getAsJsonObject(),
                    ResourceLocation.fromNamespaceAndPath(tree.getNamespace(), tree.getPath() + "/" + id + "/" + i)));
        }
        String icon = string(json, "icon", "minecraft:book");
        return new SkillNode(id, Component.literal(string(json, "title", id)),
                Component.literal(string(json, "description", "")),
                json.has("x") ? json.get("x").getAsInt() : 0, json.has("y") ? json.get("y").getAsInt() : 0,
                string(json, "frame", "task"), new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(icon))),
                json.has("root") && json.get("root").getAsBoolean(), parents,
                json.has("always_visible") && json.get("always_visible").getAsBoolean(),
                json.has("display_only") && json.get("display_only").getAsBoolean(),
                json.has("awaken") ? ResourceLocation.parse(json.get("awaken").getAsString()) : null,
                new SkillNode.Cost(cost.has("points") ? cost.get("points").getAsInt() : 0,
                        cost.has("xp_levels") ? cost.get("xp_levels").getAsInt() : 0, items),
                conditions(json), rewards);
    }

    private static List<SkillCondition> conditions(JsonObject json) {
        List<SkillCondition> out = new ArrayList<>();
        if (json.has("conditions")) {
            for (JsonElement e : json.getAsJsonArray("conditions")) out.add(SkillCondition.fromJson(e.getAsJsonObject()));
        }
        return out;
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }
}
