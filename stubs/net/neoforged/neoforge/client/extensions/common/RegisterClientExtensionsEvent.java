// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event: gives items their client extensions (e.g. a custom item renderer). */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    /**
     * In this stub an empty items list registers nothing and returns normally, and null extensions
     * are stored; NeoForge throws in both cases.
     */
    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike item : items) IClientItemExtensions.Registered.register(item.asItem(), extensions);
    }

    @SafeVarargs
    public final void registerItem(IClientItemExtensions extensions, Holder<Item>... items) {
        for (Holder<Item> item : items) IClientItemExtensions.Registered.register(item.value(), extensions);
    }

    public boolean isItemRegistered(Item item) {
        return IClientItemExtensions.Registered.BY_ITEM.containsKey(item);
    }
}
