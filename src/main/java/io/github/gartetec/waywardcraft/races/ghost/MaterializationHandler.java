/*
 * Moves parts of a player's inventory onto the ground during ghost transitions. dematerialize
 * drops every stack without the spiritbound enchantment from the main, offhand and armor slots,
 * then clears mob aggro on the player. dropHauntedItems drops each haunted stack from the main
 * inventory only. dropRandomHauntedItem drops a single haunted stack, chosen uniformly from the
 * main inventory and the offhand. Each drop is followed by emptying its slot, so the stack is not
 * both dropped and kept.
 */
package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.waywardcraft.enchantment.WaywardEnchantments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class MaterializationHandler {
    private MaterializationHandler() {}

    public static void dematerialize(LivingEntity entity) {
        // Only acts on the server and only on players; other living entities are ignored.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }

        HolderLookup.Provider lookup = player.registryAccess();
        Inventory inventory = player.getInventory();

        dropNonSpiritbound(inventory.items, player, lookup);
        dropNonSpiritbound(inventory.offhand, player, lookup);
        dropNonSpiritbound(inventory.armor, player, lookup);

        GhostUtil.clearAggroOn(player);
    }

    public static void dropHauntedItems(ServerPlayer player) {
        HolderLookup.Provider lookup = player.registryAccess();
        Inventory inventory = player.getInventory();

        // Offhand and armor slots are not scanned here.
        for (int i = 0; i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            if (!stack.isEmpty() && WaywardEnchantments.isHaunted(stack, lookup)) {
                player.drop(stack, true, false);
                inventory.items.set(i, ItemStack.EMPTY);
            }
        }
    }

    public static void dropRandomHauntedItem(ServerPlayer player) {
        HolderLookup.Provider lookup = player.registryAccess();
        Inventory inv = player.getInventory();
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack stack = inv.items.get(i);
            if (!stack.isEmpty() && WaywardEnchantments.isHaunted(stack, lookup)) {
                candidates.add(i);
            }
        }
        ItemStack offhand = inv.offhand.get(0);
        boolean offhandHaunted = !offhand.isEmpty() && WaywardEnchantments.isHaunted(offhand, lookup);

        // The offhand counts as one extra candidate after the main slots. Example: 3 haunted main
        // stacks plus a haunted offhand give a total of 4; a pick of 0 to 2 selects a main slot,
        // and 3 selects the offhand.
        int total = candidates.size() + (offhandHaunted ? 1 : 0);
        if (total == 0) return;

        int pick = player.getRandom().nextInt(total);
        if (pick < candidates.size()) {
            int slot = candidates.get(pick);
            player.drop(inv.items.get(slot), true, false);
            inv.items.set(slot, ItemStack.EMPTY);
        } else {
            player.drop(offhand, true, false);
            inv.offhand.set(0, ItemStack.EMPTY);
        }
    }

    /**
     * Drops and clears every non-empty stack in the given list that is not spiritbound, changing
     * the list in place.
     */
    private static void dropNonSpiritbound(
        NonNullList<ItemStack> slots,
        ServerPlayer player,
        HolderLookup.Provider lookup
    ) {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i);
            if (!stack.isEmpty() && !WaywardEnchantments.isSpiritbound(stack, lookup)) {
                player.drop(stack, true, false);
                slots.set(i, ItemStack.EMPTY);
            }
        }
    }
}
