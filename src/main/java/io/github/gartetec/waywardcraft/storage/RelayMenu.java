/*
 * Provides a container menu for the relay that holds only the player's 36 inventory slots. On the
 * server it keeps the live relay and the viewing player. On the client, fromNetwork builds it with
 * no relay, so every network-dependent path returns early there. Each broadcastChanges pushes a
 * full network view through RelayControl.sendView when the network's version has changed, or after
 * 40 calls without a send, and resend forces the next one. Shift-clicking an inventory slot moves
 * its stack into the network.
 */
package io.github.gartetec.waywardcraft.storage;

import io.github.gartetec.waywardcraft.registry.WaywardMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Ender Construct Relay menu: the player inventory slots, while the sorted
 * network view, sides, member list and filter arrive separately through
 * {@link RelayControl#sendView}.
 */
public class RelayMenu extends AbstractContainerMenu {

    public static final int INV_X = 8;
    public static final int INV_Y = 158;

    public final BlockPos pos;
    @Nullable
    private final EnderRelayBlockEntity relay;
    /**
     * Starts at -1 so the first broadcastChanges always sends a view.
     */
    private int sentVersion = -1;
    private int sinceSent;
    @Nullable
    private ServerPlayer viewer;

    public RelayMenu(int id, Inventory inv, BlockPos pos, @Nullable EnderRelayBlockEntity relay) {
        super(WaywardMenus.RELAY.get(), id);
        this.pos = pos;
        this.relay = relay;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slots 0-26 are the main inventory, at inventory indexes 9-35. For example,
                // row 1, column 2 maps to index 20 at x 44, y 176.
                addSlot(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar takes menu slots 27-35 and sits 4 pixels below the main rows, at y 216.
            addSlot(new Slot(inv, col, INV_X + col * 18, INV_Y + 3 * 18 + 4));
        }
    }

    public static RelayMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new RelayMenu(id, inv, buf.readBlockPos(), null);
    }

    public @Nullable EnderRelayBlockEntity relay() {
        return relay;
    }

    public @Nullable RelayNetworks.Network network() {
        return relay == null ? null : relay.network();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        RelayNetworks.Network n = network();
        if (n == null || relay == null) {
            return;
        }
        sinceSent++;
        // sinceSent counts broadcastChanges calls, not ticks. A send needs both a changed version
        // or a 40-call wait, and a viewer set by RelayControl.open.
        if (n.version != sentVersion || sinceSent >= 40) {    // changed, or a periodic refresh
            sentVersion = n.version;
            sinceSent = 0;
            if (viewer != null) {
                RelayControl.sendView(viewer, relay);
            }
        }
    }

    public void setViewer(ServerPlayer p) {
        this.viewer = p;
    }

    public void resend() {
        sentVersion = -1;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        RelayNetworks.Network n = network();
        if (n == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        // Whatever the network refuses stays in the slot. If nothing was accepted, the slot is
        // left untouched.
        ItemStack left = n.insert(stack.copy(), false);
        if (left.getCount() == stack.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.set(left);
        // Always returns EMPTY, so the menu's quick-move loop runs only once per click.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        if (relay == null) {
            // The client copy has no relay, so it never closes itself. The server checks that the
            // block entity still exists and that the player is within 8 blocks of its centre.
            return true;
        }
        return !relay.isRemoved()
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < 64;
    }
}
