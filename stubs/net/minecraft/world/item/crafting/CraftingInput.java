// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput: only what WaywardCraft uses.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A crafting grid's stacks, row by row. */
public record CraftingInput(int width, int height, List<ItemStack> items) implements RecipeInput {
    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
