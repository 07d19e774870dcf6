// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.material.MaterialAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.material;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Which material an item is made of: the item tag supernaturalcore:material/<id>, or failing
 * that a word in the item's id (silver_sword, iron_ingot, golden_apple, uranium_sword...).
 */
public final class MaterialAPI {
    private MaterialAPI() {}

    private static final Map<Material, TagKey<Item>> TAGS = new EnumMap<>(Material.class);
    static {
        for (Material m : Material.values()) {
            TAGS.put(m, TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("supernaturalcore", "material/" + m.id())));
        }
    }

    public static TagKey<Item> tag(Material material) {
        return TAGS.get(material);
    }

    public static boolean contains(ItemStack stack, Material material) {
        if (stack == null || stack.isEmpty()) return false;
        if (stack.is(TAGS.get(material))) return true;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        String path = id.getPath();
        for (String word : material.nameHints()) {
            if (path.equals(word) || path.startsWith(word + "_") || path.endsWith("_" + word) || path.contains("_" + word + "_")) return true;
            if (material == Material.GOLD && (path.startsWith("golden_") || path.contains("_golden_"))) return true;
        }
        return false;
    }

    /** In either hand or any armour slot. */
    public static boolean holdsOrWears(LivingEntity entity, Material material) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (contains(entity.getItemBySlot(slot), material)) return true;
        }
        return false;
    }
}
