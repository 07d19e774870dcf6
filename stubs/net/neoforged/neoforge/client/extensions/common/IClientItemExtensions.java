// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions: only what WaywardCraft uses.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/** Client-side item behaviour; the extensions registered per item are found with of(). */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() { };

    /** The item's renderer for "builtin/entity" models; none by default. */
    @Nullable
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    static IClientItemExtensions of(Item item) {
        return Registered.BY_ITEM.getOrDefault(item, DEFAULT);
    }

    static IClientItemExtensions of(ItemStack stack) {
        return of(stack.getItem());
    }

    /** Where RegisterClientExtensionsEvent puts them. */
    final class Registered {
        static final Map<Item, IClientItemExtensions> BY_ITEM = new HashMap<>();

        private Registered() {}

        public static void register(Item item, IClientItemExtensions extensions) {
            if (BY_ITEM.putIfAbsent(item, extensions) != null) throw new IllegalStateException("Item " + item + " already has client extensions");
        }
    }
}
