// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe: what the host's recipe data holds.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Ingredients in any place in the grid, one item each, and nothing else. */
public class ShapelessRecipe implements CraftingRecipe {
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, NonNullList<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> left = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            if (!input.getItem(i).isEmpty()) left.add(input.getItem(i));
        }
        if (left.size() != ingredients.size()) return false;
        for (Ingredient ing : ingredients) {
            int at = -1;
            // Greedy first fit with no backtracking: ingredients [A or B, A] against stacks [A, B]
            // fail here, while Minecraft's matcher finds a full pairing and accepts.
            for (int i = 0; i < left.size() && at < 0; i++) {
                if (ing.test(left.get(i))) at = i;
            }
            if (at < 0) return false;
            left.remove(at);
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }
}
