// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable, with NeoForge's global loot modifiers: only what the host's loot needs.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A loot table by its id. Vanilla's tables (their pools) are data this host does not have, so a table made by id
 * alone rolls nothing itself; one read from data (fromData) rolls its pools.
 */
public class LootTable {
    private static final Logger LOGGER = LoggerFactory.getLogger(LootTable.class);
    /** Tables read from the class path, by id; empty when there is no file. */
    private static final Map<ResourceLocation, Optional<LootTable>> FROM_DATA = new ConcurrentHashMap<>();

    private final ResourceLocation lootTableId;
    private List<Pool> pools = List.of();

    public LootTable(ResourceLocation lootTableId) {
        this.lootTableId = lootTableId;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    /** The table's own rolls (none here), then every global loot modifier in turn, as NeoForge does. */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        context.setQueriedLootTableId(lootTableId);
        for (Pool pool : pools) pool.roll(context, loot);
        for (IGlobalLootModifier modifier : LootModifierManager.getAllLootMods()) {
            loot = modifier.apply(loot, context);
        }
        return loot;
    }

    /** Rolls the table and puts each stack into a random empty slot of the container (what finds no slot is dropped). */
    public void fill(Container container, LootContext context) {
        RandomSource random = context.getRandom();
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) empty.add(i);
        }
        for (ItemStack stack : getRandomItems(context)) {
            if (empty.isEmpty()) break;
            if (!stack.isEmpty()) container.setItem(empty.remove(random.nextInt(empty.size())), stack);
        }
    }

    /**
     * The table data/NS/loot_table/PATH.json on the class path, read once; null when there is no such file. Read:
     * pools with a whole "rolls", "minecraft:item" entries (one of the item each), and the conditions
     * "minecraft:survives_explosion" and "minecraft:block_state_property", on pools or entries. A file that can't
     * be read is logged and rolls nothing, as the game does with a broken table.
     */
    @Nullable
    public static LootTable fromData(ResourceLocation id) {
        return FROM_DATA.computeIfAbsent(id, LootTable::read).orElse(null);
    }

    private static Optional<LootTable> read(ResourceLocation id) {
        URL url = LootTable.class.getClassLoader().getResource("data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json");
        if (url == null) return Optional.empty();
        LootTable table = new LootTable(id);
        try (InputStream in = url.openStream()) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Pool> pools = new ArrayList<>();
            if (json.has("pools")) {
                for (JsonElement p : json.getAsJsonArray("pools")) {
                    JsonObject pool = p.getAsJsonObject();
                    List<Entry> entries = new ArrayList<>();
                    for (JsonElement e : pool.getAsJsonArray("entries")) entries.add(entry(e.getAsJsonObject()));
                    pools.add(new Pool(pool.get("rolls").getAsInt(), entries, conditions(pool)));
                }
            }
            table.pools = List.copyOf(pools);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not load loot table {}: {}", id, e.getMessage());
        }
        return Optional.of(table);
    }

    private static Entry entry(JsonObject json) {
        String type = json.get("type").getAsString();
        if (!type.equals("minecraft:item")) throw new IllegalArgumentException("unknown entry type " + type);
        ResourceLocation name = ResourceLocation.parse(json.get("name").getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(name)) throw new IllegalArgumentException("unknown item " + name);
        return new Entry(BuiltInRegistries.ITEM.get(name), conditions(json));
    }

    private static List<LootItemCondition> conditions(JsonObject json) {
        List<LootItemCondition> out = new ArrayList<>();
        if (!json.has("conditions")) return out;
        for (JsonElement c : json.getAsJsonArray("conditions")) {
            JsonObject cond = c.getAsJsonObject();
            String type = cond.get("condition").getAsString();
            switch (type) {
                // Passes unless an explosion broke the block; this host's explosions hand loot no radius, so it passes.
                case "minecraft:survives_explosion" -> out.add(context -> true);
                case "minecraft:block_state_property" -> {
                    ResourceLocation blockId = ResourceLocation.parse(cond.get("block").getAsString());
                    Map<String, String> wanted = new java.util.HashMap<>();
                    if (cond.has("properties")) {
                        for (var e : cond.getAsJsonObject("properties").entrySet()) wanted.put(e.getKey(), e.getValue().getAsString());
                    }
                    out.add(context -> stateMatches(context.getBlockState(), blockId, wanted));
                }
                default -> throw new IllegalArgumentException("unknown condition " + type);
            }
        }
        return out;
    }

    private static boolean stateMatches(@Nullable BlockState state, ResourceLocation blockId, Map<String, String> wanted) {
        if (state == null || !blockId.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return false;
        for (Map.Entry<String, String> w : wanted.entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(w.getKey());
            if (property == null || !w.getValue().equals(valueName(state, property))) return false;
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static boolean passes(List<LootItemCondition> conditions, LootContext context) {
        for (LootItemCondition c : conditions) if (!c.test(context)) return false;
        return true;
    }

    private record Entry(Item item, List<LootItemCondition> conditions) {
    }

    /** Rolls "rolls" times when its conditions pass, each time one of the entries whose conditions pass. */
    private record Pool(int rolls, List<Entry> entries, List<LootItemCondition> conditions) {
        void roll(LootContext context, List<ItemStack> loot) {
            if (!passes(conditions, context)) return;
            for (int i = 0; i < rolls; i++) {
                List<Entry> open = new ArrayList<>();
                for (Entry e : entries) if (passes(e.conditions(), context)) open.add(e);
                if (open.isEmpty()) continue;
                loot.add(new ItemStack(open.get(context.getRandom().nextInt(open.size())).item()));
            }
        }
    }
}
