/*
 * Lays out the slots for a body's belongings container. First come the WORN worn slots in one row,
 * then six rows of nine storage slots, then the viewer's 27 main inventory slots and 9 hotbar
 * slots. Because the belongings come first, any menu index below BELONGINGS belongs to the body
 * and anything above it to the viewer, which quickMoveStack relies on. The server passes the real
 * container, while the client builds the same layout over an empty SimpleContainer of the same
 * size. Opening and closing are reported to the container through startOpen and stopOpen.
 */
package io.github.gartetec.waywardcraft.flesh;

import io.github.gartetec.waywardcraft.registry.WaywardMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * What a body carried: the worn strip (armour and shield) above six chest rows of storage, then
 * the viewer's own inventory.
 */
public class BelongingsMenu extends AbstractContainerMenu {
    private final Container belongings;

    public BelongingsMenu(int id, Inventory inventory, Container belongings) {
        super(WaywardMenus.BELONGINGS.get(), id);
        // Throws if the container has fewer than BELONGINGS slots, since the loops below index
        // into it.
        checkContainerSize(belongings, FleshBlockEntity.BELONGINGS);
        this.belongings = belongings;
        belongings.startOpen(inventory.player);
        // The worn strip, centred above the chest rows.
        for (int i = 0; i < FleshBlockEntity.WORN; i++) {
            // Each worn slot sits 18 pixels right of the last, starting at x 35 on the row at y
            // 18.
            addSlot(new Slot(belongings, i, 35 + i * 18, 18));
        }
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                // Storage follows the worn slots in the container, so row 1, column 2 is container
                // index WORN + 11.
                addSlot(new Slot(belongings, FleshBlockEntity.WORN + row * 9 + col, 8 + col * 18, 44 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the main rows; indices 0 to 8, placed below at y
                // 222, are the hotbar.
                addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 164 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 222));
        }
    }

    /** The client's copy, over an empty container the server fills. */
    public static BelongingsMenu fromNetwork(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return new BelongingsMenu(id, inventory, new SimpleContainer(FleshBlockEntity.BELONGINGS));
    }

    /** Shift-click moves between the belongings and the viewer's inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int own = FleshBlockEntity.BELONGINGS;
        // From the belongings, a stack fills the viewer's slots from the last one backward, hotbar
        // first. From the viewer's side, it fills the belongings from the first slot.
        boolean moved = index < own
                ? moveItemStackTo(stack, own, slots.size(), true)
                : moveItemStackTo(stack, 0, own, false);
        // Returning EMPTY tells the caller that nothing moved.
        if (!moved) return ItemStack.EMPTY;
        // An emptied slot is cleared outright, while a partly moved stack only marks the slot
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returns the stack as it was before the move.
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        return belongings.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Pairs with the startOpen call in the constructor.
        belongings.stopOpen(player);
    }
}
