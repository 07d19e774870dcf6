// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentInstance: only what WaywardCraft uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

/**
 * Unlike the host's, this carries no selection weight.
 */
public class EnchantmentInstance {
    public final Holder<Enchantment> enchantment;
    public final int level;

    public EnchantmentInstance(Holder<Enchantment> enchantment, int level) {
        this.enchantment = enchantment;
        this.level = level;
    }
}
