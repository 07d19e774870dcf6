// Stand-in for NeoForge's net.neoforged.neoforge.common.Tags: only what WaywardCraft uses.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Declares three common block tag keys in the c namespace and, unlike NeoForge, where their
 * members come from data files, binds them directly to hard-coded vanilla block lists once blocks
 * are registered.
 */
public final class Tags {
    private Tags() {}

    public static final class Blocks {
        private Blocks() {}

        public static final TagKey<Block> ORES = tag("ores");
        public static final TagKey<Block> GLASS_BLOCKS = tag("glass_blocks");
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes");

        private static TagKey<Block> tag(String name) {
            return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", name));
        }
    }

    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
            "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    /** Binds the vanilla blocks NeoForge's own tag files put in these tags (those that are registered). */
    static void bindBlockTags() {
        // Vanilla blocks enter the registry when Blocks is loaded.
        Block air = net.minecraft.world.level.block.Blocks.AIR;
        List<String> ores = new ArrayList<>(List.of("coal_ore", "deepslate_coal_ore", "copper_ore", "deepslate_copper_ore",
                "iron_ore", "deepslate_iron_ore", "gold_ore", "deepslate_gold_ore", "nether_gold_ore", "redstone_ore",
                "deepslate_redstone_ore", "emerald_ore", "deepslate_emerald_ore", "lapis_ore", "deepslate_lapis_ore",
                "diamond_ore", "deepslate_diamond_ore", "nether_quartz_ore", "ancient_debris"));
        List<String> glass = new ArrayList<>(List.of("glass", "tinted_glass"));
        List<String> panes = new ArrayList<>(List.of("glass_pane"));
        for (String c : COLORS) {
            glass.add(c + "_stained_glass");
            panes.add(c + "_stained_glass_pane");
        }
        Map<TagKey<Block>, List<Holder<Block>>> tags = new LinkedHashMap<>();
        tags.put(Blocks.ORES, holders(ores));
        tags.put(Blocks.GLASS_BLOCKS, holders(glass));
        tags.put(Blocks.GLASS_PANES, holders(panes));
        BuiltInRegistries.BLOCK.bindTags(tags);
    }

    private static List<Holder<Block>> holders(List<String> ids) {
        List<Holder<Block>> out = new ArrayList<>();
        for (String id : ids) {
            BuiltInRegistries.BLOCK.getHolder(ResourceKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(id)))
                    .ifPresent(out::add);
        }
        return out;
    }
}
