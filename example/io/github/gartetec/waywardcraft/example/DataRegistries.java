package io.github.gartetec.waywardcraft.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/**
 * The host's loading of the data-driven registries the mod reads: every data/NS/damage_type/NAME.json,
 * data/NS/worldgen/structure/NAME.json (decoded by its type's codec) and data/NS/enchantment/NAME.json
 * on the classpath, into the server's registry access, before any level makes its damage sources.
 */
final class DataRegistries {
    private DataRegistries() {}

    static void load(RegistryAccess registries) {
        Registry<DamageType> damageTypes = registries.registryOrThrow(Registries.DAMAGE_TYPE);
        Dimensions.files("damage_type").forEach((id, text) -> {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            Registry.register(damageTypes, id, new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
        });
        Registry<Structure> structures = registries.registryOrThrow(Registries.STRUCTURE);
        Dimensions.files("worldgen/structure").forEach((id, text) -> {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.get(ResourceLocation.parse(json.get("type").getAsString()));
            if (type == null) throw new IllegalStateException("Unknown structure type in " + id);
            Registry.register(structures, id, type.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow());
        });
        Registry<Enchantment> enchantments = registries.registryOrThrow(Registries.ENCHANTMENT);
        Dimensions.files("enchantment").forEach((id, text) -> {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            Registry.register(enchantments, id, new Enchantment(text(json.get("description")), json.get("max_level").getAsInt()));
        });
    }

    /**
     * The host's loading of data maps: for each type the mods registered, its data/NS/data_maps/REGISTRY/NAME.json
     * (REGISTRY as a tag folder names it) gives "values", entry id to value, decoded by the type's codec.
     */
    static void dataMaps(RegistryAccess registries, Map<ResourceKey<?>, Map<ResourceLocation, DataMapType<?, ?>>> types) {
        types.values().forEach(byId -> byId.values().forEach(type -> dataMap(registries, type)));
    }

    private static <R, T> void dataMap(RegistryAccess registries, DataMapType<R, T> type) {
        ResourceLocation r = type.registryKey().location();
        String text = Dimensions.files("data_maps/" + (r.getNamespace().equals("minecraft") ? "" : r.getNamespace() + "/") + r.getPath()).get(type.id());
        if (text == null) return;
        Map<ResourceKey<R>, T> map = registries.registryOrThrow(type.registryKey()).getDataMap(type);
        JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("values").entrySet().forEach(e -> map.put(
                ResourceKey.create(type.registryKey(), ResourceLocation.parse(e.getKey())), type.codec().parse(JsonOps.INSTANCE, e.getValue()).getOrThrow()));
    }

    /** A text component as data writes it: a plain string, or an object with "translate" or "text". */
    private static Component text(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        JsonObject object = json.getAsJsonObject();
        return object.has("translate") ? Component.translatable(object.get("translate").getAsString())
                : Component.literal(object.get("text").getAsString());
    }
}
