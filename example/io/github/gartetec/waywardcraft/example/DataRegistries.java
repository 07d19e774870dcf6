/*
 * Reads JSON files found on the classpath through Dimensions.files and turns them into registry
 * entries, crafting recipes and data-map values for the server. load parses damage types and
 * enchantments field by field, and decodes structures with the codec of the structure type each
 * file names. recipes builds shaped and shapeless recipe holders and hands the whole list to the
 * recipe manager at once. dataMaps walks every registered data-map type and fills that registry's
 * map from at most one file per type. A missing required field, an unknown id or a codec error
 * throws out of the forEach, which ends the load.
 */
package io.github.gartetec.waywardcraft.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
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
    /**
     * Only static loaders live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private DataRegistries() {}

    /**
     * Files come sorted by id from Dimensions.files, so entries of each registry are registered in
     * id order under their file's NS:PATH id.
     */
    static void load(RegistryAccess registries) {
        Registry<DamageType> damageTypes = registries.registryOrThrow(Registries.DAMAGE_TYPE);
        Dimensions.files("damage_type").forEach((id, text) -> {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            // Both fields are required: a file without "message_id" or "exhaustion" makes get
            // return null and the getter call throws.
            Registry.register(damageTypes, id, new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
        });
        Registry<Structure> structures = registries.registryOrThrow(Registries.STRUCTURE);
        Dimensions.files("worldgen/structure").forEach((id, text) -> {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            // The "type" string is parsed as a ResourceLocation, so a bare name such as "jigsaw"
            // is read in the minecraft namespace.
            StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.get(ResourceLocation.parse(json.get("type").getAsString()));
            if (type == null) throw new IllegalStateException("Unknown structure type in " + id);
            // The type's map codec is turned into a full codec that reads the whole object, "type"
            // included; getOrThrow turns a decode error into an exception.
            Registry.register(structures, id, type.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow());
        });
        Registry<Enchantment> enchantments = registries.registryOrThrow(Registries.ENCHANTMENT);
        Dimensions.files("enchantment").forEach((id, text) -> {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            // The description goes through text(), so it may be a plain string or a component
            // object; "max_level" must be an integer.
            Registry.register(enchantments, id, new Enchantment(text(json.get("description")), json.get("max_level").getAsInt()));
        });
    }

    /**
     * The server's crafting recipes, as the host loads a datapack's: every data/NS/recipe/NAME.json of type
     * minecraft:crafting_shaped or minecraft:crafting_shapeless (the other recipe types have no stand-in).
     */
    static void recipes(RecipeManager recipes) {
        // All holders are collected first and given to the manager in one call after every file is
        // read.
        List<RecipeHolder<?>> out = new ArrayList<>();
        Dimensions.files("recipe").forEach((id, text) -> {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            NonNullList<Ingredient> ingredients = NonNullList.create();
            JsonObject result = json.getAsJsonObject("result");
            // An absent "count" means 1, so {"id":"ns:x"} yields a stack of one ns:x.
            ItemStack stack = new ItemStack(item(result.get("id"), id), result.has("count") ? result.get("count").getAsInt() : 1);
            // Parsing and printing the type normalizes it: "crafting_shaped" and
            // "minecraft:crafting_shaped" both become "minecraft:crafting_shaped" and take the
            // same branch.
            switch (ResourceLocation.parse(json.get("type").getAsString()).toString()) {
                case "minecraft:crafting_shaped" -> {
                    List<String> rows = json.getAsJsonArray("pattern").asList().stream().map(JsonElement::getAsString).toList();
                    JsonObject key = json.getAsJsonObject("key");
                    for (String row : rows) {
                        // Slots are added row by row, left to right; a space is an empty slot and
                        // any other character is looked up in "key". For pattern ["AA"," B"], the
                        // slots are A, A, empty, B. A character absent from "key" gives null,
                        // which throws inside ingredient().
                        for (char c : row.toCharArray()) ingredients.add(c == ' ' ? Ingredient.EMPTY : ingredient(key.get(String.valueOf(c)), id));
                    }
                    // Width comes from the first row's length and height from the row count, so
                    // ["AA"," B"] makes a 2 by 2 recipe.
                    out.add(new RecipeHolder<>(id, new ShapedRecipe(rows.get(0).length(), rows.size(), ingredients, stack)));
                }
                case "minecraft:crafting_shapeless" -> {
                    // Each element of "ingredients" becomes one ingredient, in file order.
                    json.getAsJsonArray("ingredients").forEach(e -> ingredients.add(ingredient(e, id)));
                    out.add(new RecipeHolder<>(id, new ShapelessRecipe(stack, ingredients)));
                }
                // Files of any other recipe type are skipped without an error and add nothing to
                // the list.
                default -> { }
            }
        });
        recipes.replaceRecipes(out);
    }

    /** A recipe slot as data writes it: {"item": ID}, {"tag": ID} or a list of those. */
    private static Ingredient ingredient(JsonElement json, ResourceLocation recipe) {
        // A list is resolved element by element, recursively, and the items of all elements are
        // merged into one ingredient; [{"item":"a"},{"tag":"t"}] matches a and every item tagged
        // t.
        if (json.isJsonArray()) {
            return Ingredient.of(json.getAsJsonArray().asList().stream()
                    .flatMap(e -> Arrays.stream(ingredient(e, recipe).getItems())).toArray(ItemStack[]::new));
        }
        JsonObject object = json.getAsJsonObject();
        if (object.has("tag")) {
            // A tag is expanded into the items it holds at this moment. A tag with no entries
            // gives an ingredient with no items, because getTagOrEmpty returns an empty set.
            TagKey<Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.parse(object.get("tag").getAsString()));
            List<ItemStack> items = new ArrayList<>();
            BuiltInRegistries.ITEM.getTagOrEmpty(tag).forEach(h -> items.add(new ItemStack(h.value())));
            return Ingredient.of(items.toArray(ItemStack[]::new));
        }
        // Anything that is neither a list nor a tag must carry "item".
        return Ingredient.of(item(object.get("item"), recipe));
    }

    private static Item item(JsonElement id, ResourceLocation recipe) {
        // The id string is parsed and looked up in the item registry; a null result throws with
        // both the item id and the recipe id in the message.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id.getAsString()));
        if (item == null) throw new IllegalStateException("Unknown item " + id + " in recipe " + recipe);
        return item;
    }

    /**
     * The host's loading of data maps: for each type the mods registered, its data/NS/data_maps/REGISTRY/NAME.json
     * (REGISTRY as a tag folder names it) gives "values", entry id to value, decoded by the type's codec.
     */
    static void dataMaps(RegistryAccess registries, Map<ResourceKey<?>, Map<ResourceLocation, DataMapType<?, ?>>> types) {
        // The outer registry key of the nested map is not used; every type of every registry is
        // loaded the same way.
        types.values().forEach(byId -> byId.values().forEach(type -> dataMap(registries, type)));
    }

    private static <R, T> void dataMap(RegistryAccess registries, DataMapType<R, T> type) {
        ResourceLocation r = type.registryKey().location();
        // The folder follows the registry's location: minecraft:item gives data_maps/item, and
        // ns:thing gives data_maps/ns/thing. Of the files found there, only the one whose NS:PATH
        // equals the type's id is used, so type ns:fuel on items reads
        // data/ns/data_maps/item/fuel.json.
        String text = Dimensions.files("data_maps/" + (r.getNamespace().equals("minecraft") ? "" : r.getNamespace() + "/") + r.getPath()).get(type.id());
        // A type with no file leaves its map as it was.
        if (text == null) return;
        Map<ResourceKey<R>, T> map = registries.registryOrThrow(type.registryKey()).getDataMap(type);
        // Each key of "values" is an entry id in the type's registry, and each value is decoded by
        // the type's codec; a value the codec rejects throws.
        JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("values").entrySet().forEach(e -> map.put(
                ResourceKey.create(type.registryKey(), ResourceLocation.parse(e.getKey())), type.codec().parse(JsonOps.INSTANCE, e.getValue()).getOrThrow()));
    }

    /** A text component as data writes it: a plain string, or an object with "translate" or "text". */
    private static Component text(JsonElement json) {
        // A JSON primitive is shown literally. An object is a translation key when it has
        // "translate" (with no arguments); otherwise "text" is required.
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        JsonObject object = json.getAsJsonObject();
        return object.has("translate") ? Component.translatable(object.get("translate").getAsString())
                : Component.literal(object.get("text").getAsString());
    }
}
