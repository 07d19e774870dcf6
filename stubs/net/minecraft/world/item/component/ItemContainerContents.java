// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: only what WaywardCraft uses.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A fixed list of stacks kept on an item (copies, so the holder cannot change them). */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /**
     * Every slot is kept, trailing empty ones too, so contents that differ only in trailing empty
     * stacks compare unequal. Minecraft drops the slots after the last non-empty one.
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack s : items) copies.add(s.copy());
        return new ItemContainerContents(List.copyOf(copies));
    }

    public Iterable<ItemStack> nonEmptyItemsCopy() {
        return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy).toList();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ItemContainerContents other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
