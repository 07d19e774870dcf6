// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable, with NeoForge's global loot modifiers: only what the host's loot needs.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifierManager;

/** A loot table by its id. Vanilla's tables (their pools) are data this host does not have, so a table rolls nothing itself. */
public class LootTable {
    private final ResourceLocation lootTableId;

    public LootTable(ResourceLocation lootTableId) {
        this.lootTableId = lootTableId;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    /** The table's own rolls (none here), then every global loot modifier in turn, as NeoForge does. */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        context.setQueriedLootTableId(lootTableId);
        for (IGlobalLootModifier modifier : LootModifierManager.getAllLootMods()) {
            loot = modifier.apply(loot, context);
        }
        return loot;
    }

    /** Rolls the table and puts each stack into a random empty slot of the container (what finds no slot is dropped). */
    public void fill(Container container, LootContext context) {
        RandomSource random = context.getRandom();
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) empty.add(i);
        }
        for (ItemStack stack : getRandomItems(context)) {
            if (empty.isEmpty()) break;
            if (!stack.isEmpty()) container.setItem(empty.remove(random.nextInt(empty.size())), stack);
        }
    }
}
