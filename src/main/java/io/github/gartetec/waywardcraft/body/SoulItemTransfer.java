package io.github.gartetec.waywardcraft.body;

import io.github.gartetec.waywardcraft.enchantment.WaywardEnchantments;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a player's gear in and out of their inventory.
 *
 * <p>Covers the main inventory, armor and offhand. Items carrying the
 * SPIRITBOUND enchantment stay with the soul; everything else is stashed into
 * an NBT list with its slot and can later be restored to the same slot,
 * dropped in the world, or handed to another player.
 */
public final class SoulItemTransfer {
    private SoulItemTransfer() {
    }

    // Inventory section ids stored in stash entries.
    private static final int MAIN = 0;
    private static final int ARMOR = 1;
    private static final int OFFHAND = 2;

    /** Whether {@code stack} is non-empty and carries the SPIRITBOUND enchantment. */
    public static boolean staysWithSoul(ItemStack stack, HolderLookup.Provider lookup) {
        return !stack.isEmpty() && WaywardEnchantments.isSpiritbound(stack, lookup);
    }

    /**
     * Lifts everything in {@code player}'s inventory that isn't spiritbound
     * out into an NBT list, leaving only the spiritbound items behind.
     */
    public static ListTag stash(ServerPlayer player) {
        ListTag out = new ListTag();
        Inventory inv = player.getInventory();
        HolderLookup.Provider lookup = player.registryAccess();
        take(inv.items, MAIN, out, lookup);
        take(inv.armor, ARMOR, out, lookup);
        take(inv.offhand, OFFHAND, out, lookup);
        // The inventory lists were changed directly, so the open menu is synced to the client
        // here.
        player.inventoryMenu.broadcastChanges();
        return out;
    }

    private static void take(List<ItemStack> section, int sectionId, ListTag out,
                             HolderLookup.Provider lookup) {
        for (int i = 0; i < section.size(); i++) {
            ItemStack stack = section.get(i);
            if (stack.isEmpty() || staysWithSoul(stack, lookup)) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", i);
            entry.putInt("Section", sectionId);
            // The stack is serialised before its slot is cleared, so an item is never lost between
            // the two steps.
            entry.put("Item", stack.save(lookup));
            out.add(entry);
            section.set(i, ItemStack.EMPTY);
        }
    }

    /**
     * Puts a stash back into the slots it came from. Items whose slot is taken
     * go into the inventory, and if that is full they drop at the player's feet.
     */
    public static void restore(ListTag stash, ServerPlayer player) {
        Inventory inv = player.getInventory();
        HolderLookup.Provider lookup = player.registryAccess();
        for (Tag tag : stash) {
            CompoundTag entry = (CompoundTag) tag;
            // A missing or unreadable item tag parses as empty and is skipped.
            ItemStack stack = ItemStack.parseOptional(lookup, entry.getCompound("Item"));
            if (stack.isEmpty()) continue;
            List<ItemStack> section = switch (entry.getInt("Section")) {
                case ARMOR -> inv.armor;
                case OFFHAND -> inv.offhand;
                default -> inv.items;
            };
            int slot = entry.getInt("Slot");
            // The slot is bounds-checked because a stored index may not fit the current section
            // size.
            if (slot >= 0 && slot < section.size() && section.get(slot).isEmpty()) {
                section.set(slot, stack);
            } else if (!inv.add(stack)) {
                player.drop(stack, false);
            }
        }
        player.inventoryMenu.broadcastChanges();
    }

    /** Drops every item of a stash in the world at {@code pos}. */
    public static void drop(ListTag stash, ServerLevel level, Vec3 pos) {
        HolderLookup.Provider lookup = level.registryAccess();
        for (Tag tag : stash) {
            // Section and slot are ignored here, and every stored item is dropped at the same
            // point.
            ItemStack stack = ItemStack.parseOptional(lookup, ((CompoundTag) tag).getCompound("Item"));
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level, pos.x, pos.y, pos.z, stack);
            }
        }
    }

    /**
     * Moves the non-spiritbound main inventory and armor items of {@code from}
     * into {@code to}; what doesn't fit is dropped by {@code from}.
     */
    public static void transferBetweenPlayers(ServerPlayer from, ServerPlayer to) {
        HolderLookup.Provider lookup = from.registryAccess();
        Inventory inv = from.getInventory();
        // Offhand items are not moved and stay with from.
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack stack = inv.items.get(i);
            if (stack.isEmpty() || staysWithSoul(stack, lookup)) continue;
            // to receives a copy, and what is left of the copy is dropped by from if add returns
            // false.
            ItemStack moved = stack.copy();
            if (!to.getInventory().add(moved)) from.drop(moved, true, false);
            inv.setItem(i, ItemStack.EMPTY);
        }
        for (int i = 0; i < inv.armor.size(); i++) {
            ItemStack stack = inv.armor.get(i);
            if (stack.isEmpty() || staysWithSoul(stack, lookup)) continue;
            // Armor keeps its slot index when to's matching slot is empty. Otherwise it goes to
            // the general inventory.
            if (to.getInventory().armor.get(i).isEmpty()) {
                to.getInventory().armor.set(i, stack.copy());
            } else if (!to.getInventory().add(stack.copy())) {
                from.drop(stack, true, false);
            }
            inv.armor.set(i, ItemStack.EMPTY);
        }
        from.inventoryMenu.broadcastChanges();
        to.inventoryMenu.broadcastChanges();
    }
}
