// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: only what WaywardCraft uses.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The recipes the game knows, by id; filled with replaceRecipes (the host loads them from data). */
public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        for (RecipeHolder<?> r : recipes) byName.put(r.id(), r);
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> r : byName.values()) {
            if (r.value().getType() == type) out.add((RecipeHolder<T>) r);
        }
        return out;
    }
}
