package io.github.gartetec.waywardcraft.construct;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

/**
 * Crafts things by recipe, out of what the body is carrying and what it can fetch from the given
 * stores, crafting intermediate ingredients when they cannot be fetched.
 */
public final class ConstructCrafting {

  /** How many crafting steps deep we will go to make something. */
  private static final int DEPTH = 3;

  private ConstructCrafting() {}

  /**
   * Crafts one of {@code target} out of what the body can find, fetching ingredients from
   * {@code stores} when it has to.
   */
  public static boolean craft(ConstructEntity c, Item target, List<Worker.Store> stores) {
    return craft(c, target, stores, DEPTH);
  }

  private static boolean craft(ConstructEntity c, Item target, List<Worker.Store> stores, int depth) {
    // Depth counts crafting levels. With DEPTH 3 that is the target plus at most two levels of
    // intermediates (3 → 2 → 1), and a call at 0 always fails.
    if (depth <= 0) return false;
    if (!(c.level() instanceof ServerLevel level)) return false;

    RegistryAccess access = level.registryAccess();

    for (RecipeHolder<CraftingRecipe> holder :
        level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {

      CraftingRecipe recipe = holder.value();
      ItemStack result = recipe.getResultItem(access);

      // Special recipes are skipped. The first recipe, in recipe-manager order, whose materials
      // can be gathered is the one used.
      if (result.isEmpty() || !result.is(target) || recipe.isSpecial()) continue;

      // Every non-empty slot is one item to have, even when two slots ask for the same item.
      List<Ingredient> needs = new ArrayList<>();

      for (Ingredient ing : recipe.getIngredients()) {
        if (!ing.isEmpty()) needs.add(ing);
      }

      // If gathering fails, the next recipe for the same target is tried. Anything fetched
      // meanwhile stays in the pack.
      if (needs.isEmpty() || !gather(c, needs, stores, depth)) continue;

      // The materials are in the pack now, so consume them; remainders are given back afterwards.
      SimpleContainer pack = Worker.pack(c);
      List<ItemStack> left = new ArrayList<>();

      for (Ingredient ing : needs) {
        // Each slot takes exactly one item. If one cannot be taken, the remainders collected so
        // far are handed back before failing.
        ItemStack used = Worker.take(c, ing, 1);

        if (used.isEmpty()) {
          for (ItemStack s : left) Worker.giveOrDrop(c, s);
          return false;
        }

        // This is the item a used ingredient leaves behind, such as an emptied container.
        ItemStack rest = used.getCraftingRemainingItem();
        if (!rest.isEmpty()) left.add(rest);
      }

      // Marks the pack changed once, after all the takes.
      pack.setChanged();

      Worker.giveOrDrop(c, result.copy());
      for (ItemStack s : left) Worker.giveOrDrop(c, s);

      return true;
    }

    return false;
  }

  /**
   * Makes sure the pack holds one of everything this recipe asks for, fetching what it can from the
   * stores and crafting what it cannot fetch.
   *
   * <p>Recursion is capped by {@code depth}, which is shared down the chain.
   */
  private static boolean gather(
      ConstructEntity c, List<Ingredient> needs, List<Worker.Store> stores, int depth) {

    // A fixed, small number of rounds; each round handles the first ingredient still missing.
    for (int attempt = 0; attempt < DEPTH; attempt++) {
      // Recomputed every round, because fetching or crafting changes the pack. The round count
      // reuses DEPTH but is separate from recursion depth, so at most three missing ingredients
      // can be handled.
      Ingredient missing = firstMissing(c, needs);

      if (missing == null) return true;

      // have also counts items that earlier needs already cover, so want adds to it only the
      // slots asking for this ingredient that the pack cannot cover.
      int have = Worker.count(c, missing);
      int want = have + uncovered(c, needs, missing);

      // Fetch what is short, not what the recipe wants.
      boolean got = false;
      for (Worker.Store store : stores) {
        ItemStack out = Worker.extract(store.handler(), missing, want - have, -1);

        if (out.isEmpty()) continue;

        Worker.giveOrDrop(c, out);
        got = true;
        // Recounted instead of adding out's count, since giveOrDrop may drop what the pack cannot
        // hold.
        have = Worker.count(c, missing);

        if (have >= want) break;
      }

      // Nothing could be fetched: try to craft one of the items the ingredient accepts.
      if (!got) {
        boolean made = false;

        for (ItemStack option : missing.getItems()) {
          // One crafted item per round, one level deeper. The next round recomputes what is still
          // missing.
          if (craft(c, option.getItem(), stores, depth - 1)) {
            made = true;
            break;
          }
        }

        if (!made) return false;
      }
    }

    // The rounds can run out before everything is covered, so the pack is checked one last time.
    return firstMissing(c, needs) == null;
  }

  /** Whether both ingredients admit the same items, in the same order. */
  private static boolean sameAs(Ingredient a, Ingredient b) {
    ItemStack[] x = a.getItems();
    ItemStack[] y = b.getItems();

    // Order matters: two ingredients listing the same items in a different order do not count as
    // the same.
    if (x.length != y.length) return false;

    for (int i = 0; i < x.length; i++) {
      if (!ItemStack.isSameItem(x[i], y[i])) return false;
    }

    return true;
  }

  /** How many of {@code needs} like {@code missing} stay uncovered, allotted as in firstMissing. */
  private static int uncovered(ConstructEntity c, List<Ingredient> needs, Ingredient missing) {
    return (int) uncoveredNeeds(c, needs).stream().filter(n -> n == missing || sameAs(n, missing)).count();
  }

  /**
   * The first one of {@code needs} that the pack cannot cover, counting what has already been used to
   * cover the ones before it. {@code null} if they can all be covered.
   */
  private static Ingredient firstMissing(ConstructEntity c, List<Ingredient> needs) {
    List<Ingredient> uncovered = uncoveredNeeds(c, needs);
    return uncovered.isEmpty() ? null : uncovered.get(0);
  }

  /**
   * The ones of {@code needs} that the pack cannot cover, in order, counting what has already been
   * used to cover the ones before each.
   *
   * <p>Works on a copy of the pack's counts, so the pack itself is not touched.
   */
  private static List<Ingredient> uncoveredNeeds(ConstructEntity c, List<Ingredient> needs) {
    SimpleContainer pack = Worker.pack(c);

    int[] left = new int[pack.getContainerSize()];
    // A copy of the counts, so one stack can cover several needs without touching the pack.
    for (int i = 0; i < left.length; i++) left[i] = pack.getItem(i).getCount();

    List<Ingredient> uncovered = new ArrayList<>();
    for (Ingredient ing : needs) {
      boolean found = false;

      for (int i = 0; i < left.length; i++) {
        // Each need uses one item from the first matching slot.
        if (left[i] > 0 && ing.test(pack.getItem(i))) {
          left[i]--;
          found = true;
          break;
        }
      }

      if (!found) uncovered.add(ing);
    }

    return uncovered;
  }

  /**
   * The ingredient that would stop this from being crafted, or {@code null} if nothing does.
   *
   * <p>Walks down the same chain {@link #gather} walks.
   */
  @Nullable
  public static Ingredient lacking(ConstructEntity c, Item target, List<Worker.Store> stores) {
    return lacking(c, target, stores, DEPTH, new HashSet<>());
  }

  /**
   * @param traced the items already traced, so a recipe that asks for itself is not followed again
   */
  @Nullable
  private static Ingredient lacking(
      ConstructEntity c, Item target, List<Worker.Store> stores, int depth, Set<Item> traced) {

    // The set is shared across the whole walk, so an item already traced anywhere returns null
    // here instead of recursing.
    if (depth <= 0 || !traced.add(target)) return null;
    if (!(c.level() instanceof ServerLevel level)) return null;

    RegistryAccess access = level.registryAccess();
    Ingredient answer = null;

    for (RecipeHolder<CraftingRecipe> holder :
        level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {

      CraftingRecipe recipe = holder.value();

      if (recipe.isSpecial() || !recipe.getResultItem(access).is(target)) continue;

      Ingredient first = null;

      for (Ingredient ing : recipe.getIngredients()) {
        if (ing.isEmpty()) continue;

        // In hand or in a store: fetchable, so not what stops this.
        if (Worker.count(c, ing) > 0) continue;
        if (inStores(stores, ing)) continue;

        // Not to be had, but it may be craftable: any of the items it admits has a known recipe
        // and a crafting level is left to make it.
        Ingredient deeper = null;
        boolean craftable = false;

        for (ItemStack option : ing.getItems()) {
          if (depth > 1 && knowsRecipe(level, option.getItem())) {
            craftable = true;
            deeper = lacking(c, option.getItem(), stores, depth - 1, traced);
            // Stops at the first option with nothing lacking. Otherwise deeper holds the result of
            // the last craftable option tried.
            if (deeper == null) break;
          }
        }

        if (!craftable) {
          // Nothing admitted by this can be made, so this is what is missing from this recipe.
          first = ing;
          break;
        }

        if (deeper != null) {
          // Report only the first thing missing further down.
          if (first == null) first = deeper;
        }
      }

      // A recipe with nothing lacking means the target can be made; otherwise the first recipe
      // with something lacking decides the answer.
      if (first == null) return null;
      if (answer == null) answer = first;
    }

    return answer;
  }

  /** Whether any crafting recipe in the game produces {@code target}. */
  public static boolean knowsRecipe(ServerLevel level, Item target) {
    RegistryAccess access = level.registryAccess();

    for (RecipeHolder<CraftingRecipe> holder :
        level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {

      // Special recipes count here, unlike in craft.
      if (holder.value().getResultItem(access).is(target)) return true;
    }

    return false;
  }

  /** Whether any of {@code stores} holds something {@code ing} will take. */
  private static boolean inStores(List<Worker.Store> stores, Ingredient ing) {
    for (Worker.Store s : stores) {
      for (int i = 0; i < s.handler().getSlots(); i++) {
        if (ing.test(s.handler().getStackInSlot(i))) return true;
      }
    }

    return false;
  }

  /** An empty list. */
  static NonNullList<ItemStack> none() {
    return NonNullList.create();
  }
}
