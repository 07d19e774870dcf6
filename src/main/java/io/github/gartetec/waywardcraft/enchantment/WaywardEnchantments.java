/*
 * Registry keys for four enchantments in the waywardcraft namespace, plus helpers that resolve a
 * key through a HolderLookup.Provider at call time. Since enchantments are data-driven registry
 * entries, a key missing from the registry gives level 0 or false rather than an error.
 * lookupOrThrow still throws if the enchantment registry itself cannot be looked up.
 */
package io.github.gartetec.waywardcraft.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class WaywardEnchantments {
    private WaywardEnchantments() {}

    public static final ResourceKey<Enchantment> SPIRITBOUND = ResourceKey.create(
            Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("waywardcraft", "spiritbound"));
    public static final ResourceKey<Enchantment> CURSE_OF_HAUNTED = ResourceKey.create(
            Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("waywardcraft", "curse_of_haunted"));
    public static final ResourceKey<Enchantment> CHOPPING = ResourceKey.create(
            Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("waywardcraft", "chopping"));
    public static final ResourceKey<Enchantment> LIMB_PROTECTION = ResourceKey.create(
            Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("waywardcraft", "limb_protection"));

    /** Level of an enchantment on a stack by key — 0 when the stack is empty or the enchantment is absent. */
    public static int level(ItemStack stack, HolderLookup.Provider lookup, ResourceKey<Enchantment> key) {
        // An empty stack short-circuits before the registry is consulted.
        if (stack.isEmpty()) return 0;
        Holder<Enchantment> h = lookup.lookupOrThrow(Registries.ENCHANTMENT).get(key).orElse(null);
        return h == null ? 0 : stack.getEnchantments().getLevel(h);
    }

    public static boolean isSpiritbound(ItemStack stack, HolderLookup.Provider lookup) {
        return has(stack, lookup, SPIRITBOUND);
    }

    public static boolean isHaunted(ItemStack stack, HolderLookup.Provider lookup) {
        return has(stack, lookup, CURSE_OF_HAUNTED);
    }

    /**
     * Presence means a level above zero; an unregistered key reads as absent.
     */
    public static boolean has(ItemStack stack, HolderLookup.Provider lookup, ResourceKey<Enchantment> key) {
        if (stack.isEmpty()) return false;
        Holder<Enchantment> holder = lookup.lookupOrThrow(Registries.ENCHANTMENT).get(key).orElse(null);
        return holder != null && stack.getEnchantments().getLevel(holder) > 0;
    }

    /**
     * This returns false only when the key is not registered. If the stack already has the
     * enchantment, its level is kept, so a level 3 stays 3, and the result is still true.
     * Otherwise the enchantment is added at level 1.
     */
    public static boolean apply(ItemStack stack, HolderLookup.Provider lookup, ResourceKey<Enchantment> key) {
        Holder<Enchantment> holder = lookup.lookupOrThrow(Registries.ENCHANTMENT).get(key).orElse(null);
        if (holder == null) return false;
        if (stack.getEnchantments().getLevel(holder) <= 0) stack.enchant(holder, 1);
        return true;
    }
}
