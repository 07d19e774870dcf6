// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity (with RandomizableContainer's loot table): only what the host's loot needs.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

/** A 27-slot chest. Given a loot table (as world generation gives one), it fills from it the first time a player opens it. */
public class ChestBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    @Nullable
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
    }

    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    @Nullable
    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    public long getLootTableSeed() {
        return lootTableSeed;
    }

    /** Rolls the loot table into the chest once (a seed of 0 rolls unseeded), then forgets the table. */
    public void unpackLootTable(@Nullable Player player) {
        // player is ignored here; Minecraft also fires the loot-table advancement trigger and
        // applies the player's luck.
        if (lootTable == null || !(level instanceof ServerLevel server)) return;
        LootTable table = new LootTable(lootTable.location());
        lootTable = null;
        RandomSource random = lootTableSeed == 0L ? RandomSource.create() : RandomSource.create(lootTableSeed);
        table.fill(this, new LootContext(server, random, table.getLootTableId()));
        setChanged();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.chest");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Opens for any player; Minecraft first checks the chest's lock and returns no menu when
        // that check fails.
        unpackLootTable(player);
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, this, 3);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        // Slot reads and writes leave the loot table unrolled here; Minecraft's randomizable
        // containers roll it first on getItem, setItem, removeItem and isEmpty.
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (items.get(slot).isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = items.get(slot).split(amount);
        if (items.get(slot).isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack out = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return !isRemoved() && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() {
        items.clear();
    }
}
