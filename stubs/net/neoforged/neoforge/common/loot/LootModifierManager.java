// Stand-in for NeoForge's net.neoforged.neoforge.common.loot.LootModifierManager: reads the global loot modifiers from data and keeps them.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LootModifierManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(LootModifierManager.class);
    private static final String LIST = "data/neoforge/loot_modifiers/global_loot_modifiers.json";

    /** The modifiers of the last load (the server's data), in the order the list names them. */
    private static List<IGlobalLootModifier> loaded = List.of();

    /**
     * Reads every copy of data/neoforge/loot_modifiers/global_loot_modifiers.json on the class path
     * ("replace": true drops the entries named before it), then each entry NS:PATH from
     * data/NS/loot_modifiers/PATH.json, decoded by the codec registered under its "type". An entry
     * that is missing or does not decode is logged and left out.
     */
    public static void load(ClassLoader classpath) {
        List<ResourceLocation> entries = new ArrayList<>();
        try {
            Enumeration<URL> lists = classpath.getResources(LIST);
            while (lists.hasMoreElements()) {
                JsonObject list = read(lists.nextElement()).getAsJsonObject();
                if (list.has("replace") && list.get("replace").getAsBoolean()) entries.clear();
                for (JsonElement e : list.getAsJsonArray("entries")) {
                    ResourceLocation id = ResourceLocation.parse(e.getAsString());
                    entries.remove(id);
                    entries.add(id);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + LIST, e);
        }
        Map<ResourceLocation, IGlobalLootModifier> out = new LinkedHashMap<>();
        for (ResourceLocation id : entries) {
            URL file = classpath.getResource("data/" + id.getNamespace() + "/loot_modifiers/" + id.getPath() + ".json");
            try {
                if (file == null) throw new IllegalStateException("no file");
                JsonElement json = read(file);
                ResourceLocation type = ResourceLocation.parse(json.getAsJsonObject().get("type").getAsString());
                MapCodec<? extends IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(type);
                if (codec == null) throw new IllegalStateException("unknown type " + type);
                out.put(id, codec.codec().parse(JsonOps.INSTANCE, json).getOrThrow());
            } catch (RuntimeException | IOException e) {
                LOGGER.error("Could not load loot modifier {}: {}", id, e.getMessage());
            }
        }
        loaded = List.copyOf(out.values());
    }

    private static JsonElement read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    public static Collection<IGlobalLootModifier> getAllLootMods() {
        return loaded;
    }
}
