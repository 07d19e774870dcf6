// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: only what WaywardCraft uses.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Unlike Minecraft's CRAFTING, this one is never registered under its name.
     */
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");

    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
