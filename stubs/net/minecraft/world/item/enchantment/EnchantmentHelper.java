// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: only what WaywardCraft uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** Enchantment effects after a hit; the stand-in's enchantments carry no effects, so there is nothing to run. */
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantments().getLevel(enchantment);
    }
}
