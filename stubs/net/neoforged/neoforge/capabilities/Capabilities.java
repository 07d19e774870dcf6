// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: only what WaywardCraft uses.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Capabilities {
    private Capabilities() {}

    public static final class ItemHandler {
        private ItemHandler() {}

        /** A block's inventory by side; vanilla container block entities answer through an InvWrapper. */
        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>(
                ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), IItemHandler.class, Direction.class,
                (be, side) -> be instanceof Container container ? new InvWrapper(container) : null);
    }
}
