// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: only what WaywardCraft uses.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The player's own inventory menu, in the host's slot order: 0 craft result, 1-4 craft grid, 5-8 armour
 * (head to feet), 9-35 main inventory, 36-44 hotbar, 45 off hand. The result slot shows what the 2x2 grid makes by the
 * level's crafting recipes; shift-clicking it takes one craft.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_HELMET = ResourceLocation.withDefaultNamespace("item/empty_armor_slot_helmet");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_CHESTPLATE = ResourceLocation.withDefaultNamespace("item/empty_armor_slot_chestplate");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_LEGGINGS = ResourceLocation.withDefaultNamespace("item/empty_armor_slot_leggings");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_BOOTS = ResourceLocation.withDefaultNamespace("item/empty_armor_slot_boots");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_SHIELD = ResourceLocation.withDefaultNamespace("item/empty_armor_slot_shield");

    public final boolean active;
    private final Player owner;
    private final SimpleContainer craftSlots;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        SimpleContainer craft = new SimpleContainer(5) {
            @Override
            public void setChanged() {
                // The host's slotsChanged: the first recipe the grid matches fills the result slot.
                CraftingInput grid = new CraftingInput(2, 2, getItems().subList(1, 5));
                ItemStack made = ItemStack.EMPTY;
                for (RecipeHolder<CraftingRecipe> r : owner.level().getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
                    if (made.isEmpty() && r.value().matches(grid, owner.level())) made = r.value().assemble(grid, owner.level().registryAccess());
                }
                getItems().set(0, made);
            }
        };
        craftSlots = craft;
        addSlot(new Slot(craft, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(craft, i + 1, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Shift-click between the main inventory and the hotbar (armour and grid items go to the inventory). */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        boolean moved;
        if (index < 9 || index == 45) {
            moved = moveItemStackTo(stack, 9, 45, false);
        } else if (index < 36) {
            moved = moveItemStackTo(stack, 36, 45, false);
        } else {
            moved = moveItemStackTo(stack, 9, 36, false);
        }
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (index == 0) {
            // The host's ResultSlot.onTake: the crafting event, then one of each grid item used up.
            NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, copy, craftSlots));
            for (int i = 1; i < 5; i++) craftSlots.removeItem(i, 1);
        }
        return copy;
    }
}
