// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: only what WaywardCraft uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

/** A data-driven enchantment: its name and highest level. */
public record Enchantment(Component description, int maxLevel) {
}
