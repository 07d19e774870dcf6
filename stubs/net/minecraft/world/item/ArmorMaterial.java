// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterial: only what WaywardCraft uses.
package net.minecraft.world.item;

import java.util.Map;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, float toughness) {
}
