// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: only what WaywardCraft uses.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** An inventory seen as slots: insertItem/extractItem return what was left or taken. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Inserts a stack into a slot; returns the remainder that did not fit. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount items out of a slot; returns what was taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
