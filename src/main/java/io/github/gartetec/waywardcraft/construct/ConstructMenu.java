package io.github.gartetec.waywardcraft.construct;

import com.mojang.datafixers.util.Pair;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.registry.WaywardMenus;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The construct's container menu: six worn-gear slots, the construct's pack shown three
 * rows per page, and the player's inventory. Orders and status are carried along for the screen.
 */
public class ConstructMenu extends AbstractContainerMenu {

    /** Worn-slot order. */
    public static final EquipmentSlot[] WORN = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };

    /** Vanilla armor placeholder icons, from InventoryMenu (mainhand shows none). */
    private static final ResourceLocation[] EMPTY_ICONS = {
            InventoryMenu.EMPTY_ARMOR_SLOT_HELMET, InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
            InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS, InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS,
            null, InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD
    };

    /** Slot coordinates, shared with the screen: worn row, pack page, player rows. */
    public static final int WORN_X = 76, WORN_Y = 54;
    public static final int PACK_X = 58, PACK_Y = 84;
    public static final int PLAYER_X = 58, PLAYER_Y = 150;

    /** The construct being managed; null when the entity could not be resolved. */
    private final @Nullable ConstructEntity construct;
    /** The construct's UUID. */
    public final java.util.UUID id;
    /** Orders and live status, for the screen. */
    public CompoundTag orders;
    public String status;

    /** Whether the slots are shown; hidden slots are inactive. */
    public boolean slotsShown = true;

    /** The pack's currently shown page. */
    public int packPage;

    /** Number of pages the pack's rows fill. */
    public int packPages() {
        // Ceiling of rows / 3: 1 to 3 rows give one page, 4 to 6 give two, and 0 rows give none.
        return (pack.rows() + 2) / 3; // three rows per page
    }

    /** Pack slot that is active only on its own page and within the pack's current size. */
    private class PackSlot extends Shown {
        PackSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean isActive() {
            // Page is slot / 27, so slots 0-26 sit on page 0 and 27-53 on page 1. Slots past the
            // pack's current size stay inactive.
            return super.isActive() && getContainerSlot() < pack.openSlots()
                    && getContainerSlot() / 27 == packPage;
        }

        // Only slots within the pack's current size accept items.
        @Override
        public boolean mayPlace(ItemStack stack) {
            // Any item may go in. Only the slot's position against the pack size is checked.
            return getContainerSlot() < pack.openSlots();
        }

        @Override
        public int getMaxStackSize() {
            return pack.getMaxStackSize();
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return pack.getMaxStackSize(stack);
        }

        // The pack may hold more than an item's normal stack; take at most one normal stack.
        @Override
        public ItemStack remove(int amount) {
            // A pack slot holding 200 of a 64-stack item gives out at most 64 per take. Math.max
            // keeps the limit at least 1.
            return super.remove(Math.min(amount, Math.max(1, getItem().getMaxStackSize())));
        }
    }

    /** Slot that is active only while the menu's slots are shown. */
    private class Shown extends Slot {
        Shown(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean isActive() {
            // Subclasses that override isActive combine their own checks with this flag through
            // super.
            return slotsShown;
        }
    }

    /** Container view over the construct's six worn slots; edits go through the entity. */
    private static final class Worn implements Container {
        private final ConstructEntity c;

        Worn(ConstructEntity c) {
            this.c = c;
        }

        @Override
        public int getContainerSize() {
            return WORN.length;
        }

        @Override
        public boolean isEmpty() {
            for (EquipmentSlot s : WORN) {
                if (!c.getItemBySlot(s).isEmpty()) return false;
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return c.getItemBySlot(WORN[slot]);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack s = c.getItemBySlot(WORN[slot]);
            if (s.isEmpty()) return ItemStack.EMPTY;
            // split shrinks s in place. Writing it back through setItemSlot lets the entity
            // register the change, and empty is stored as EMPTY.
            ItemStack out = s.split(amount);
            c.setItemSlot(WORN[slot], s.isEmpty() ? ItemStack.EMPTY : s);
            return out;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack s = c.getItemBySlot(WORN[slot]);
            c.setItemSlot(WORN[slot], ItemStack.EMPTY);
            return s;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            c.setItemSlot(WORN[slot], stack);
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            return c.isAlive();
        }

        @Override
        public void clearContent() {
            for (EquipmentSlot s : WORN) {
                c.setItemSlot(s, ItemStack.EMPTY);
            }
        }
    }

    /** Server menu for a loaded construct; the client path is {@link #fromNetwork}. */
    public ConstructMenu(int containerId, Inventory player, ConstructEntity construct) {
        // Orders and status are snapshot at open time.
        this(containerId, player, construct, construct.getUUID(), construct.orders().save(),
                construct.brain().status());
        // Mark the construct as viewed by this player until the menu is closed.
        construct.setViewed(player.player, true);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Only the server clears the mark, matching the server-only constructor that set it.
        if (construct != null && !player.level().isClientSide()) {
            construct.setViewed(player, false);
        }
    }

    public static ConstructMenu fromNetwork(int containerId, Inventory player, RegistryFriendlyByteBuf buf) {
        // Read order must match the writer: entity id, UUID, orders NBT, then status of at most
        // 256 characters.
        int entityId = buf.readVarInt();
        java.util.UUID id = buf.readUUID();
        CompoundTag orders = buf.readNbt();
        String status = buf.readUtf(256);
        // The entity may not be loaded on the client. It is then null, and the menu falls back to
        // empty containers.
        Entity e = player.player.level().getEntity(entityId);
        return new ConstructMenu(containerId, player, e instanceof ConstructEntity c ? c : null, id,
                orders == null ? new CompoundTag() : orders, status);
    }

    /** Synced grid shape, so the client slots exactly where the server's items live. */
    private final ContainerData shape;

    /** The construct's inventory, or an empty pack when no construct was resolved. */
    private final ConstructPack pack;

    private ConstructMenu(int containerId, Inventory player, @Nullable ConstructEntity construct,
            java.util.UUID id, CompoundTag orders, String status) {
        super(WaywardMenus.CONSTRUCT.get(), containerId);
        this.construct = construct;
        this.id = id;
        this.orders = orders;
        this.status = status;
        // The fallbacks keep the same slot count and layout, so slot indices still line up with
        // the server's.
        Container worn = construct != null ? new Worn(construct) : new SimpleContainer(WORN.length);
        ConstructPack pack = construct != null ? construct.inventory() : new ConstructPack();
        this.pack = pack;

        // Shape sync: the server answers from the real pack; the client keeps the synced
        // values and applies them to its pack as they arrive.
        boolean client = player.player.level().isClientSide();
        this.shape = new ContainerData() {
            // The client starts from its local pack's shape until the server's values arrive.
            private int rows = pack.rows(), mult = pack.multiplier();

            @Override
            public int get(int i) {
                // Index 0 is the row count. Any other index is the multiplier.
                if (!client) return i == 0 ? pack.rows() : pack.multiplier();
                return i == 0 ? rows : mult;
            }

            @Override
            public void set(int i, int value) {
                if (i == 0) rows = value; else mult = value;
                // The client pack is reshaped on each sync, so PackSlot size checks follow the
                // server.
                if (client) pack.showShape(rows, mult);
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
        addDataSlots(shape);

        // Worn slots: armour slots take only matching armour, one at a time; the hands take anything.
        for (int i = 0; i < WORN.length; i++) {
            final int index = i;
            addSlot(new Shown(worn, i, WORN_X + i * 18, WORN_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    EquipmentSlot slot = WORN[index];
                    if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
                        return true; // the hands take anything
                    }
                    // With no resolved construct, the stack's own equip check stands in.
                    return construct != null
                            ? construct.getEquipmentSlotForItem(stack) == slot
                            : stack.canEquip(slot, player.player);
                }

                @Override
                public int getMaxStackSize() {
                    return WORN[index].getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                            ? 1 : super.getMaxStackSize();
                }

                // vanilla's own armour placeholders (none for the main hand)
                @Override
                public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
                    ResourceLocation icon = EMPTY_ICONS[index];
                    return icon == null ? null : Pair.of(InventoryMenu.BLOCK_ATLAS, icon);
                }
            });
        }

        // Pack slots: six rows, three shown per page at the same positions.
        for (int row = 0; row < ConstructPack.MAX_ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new PackSlot(pack, col + row * 9, PACK_X + col * 18, PACK_Y + row % 3 * 18));
            }
        }

        // Player inventory rows 1-3
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory is container slots 9-35, and the hotbar 0-8. Adding them after
                // the pack keeps them at menu indices 60-95.
                addSlot(new Shown(player, col + row * 9 + 9, PLAYER_X + col * 18, PLAYER_Y + row * 18));
            }
        }
        // Hotbar
        for (int col = 0; col < 9; col++) {
            addSlot(new Shown(player, col, PLAYER_X + col * 18, PLAYER_Y + 58));
        }
    }

    /** The managed construct, or null if it could not be resolved. */
    public @Nullable ConstructEntity construct() {
        return construct;
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the master, within 8 blocks, may keep using it. An unresolved construct makes the
        // menu invalid.
        return construct != null && construct.isAlive()
                && player.distanceToSqr(construct) < 8.0 * 8.0 && player.getUUID().equals(construct.master());
    }

    /** Shift-click: 0-5 are the worn slots, 6-59 the pack, the rest the player's inventory.
     *  Worn and pack items go to the player's inventory; player items try the empty armour
     *  slots first, then the pack. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Menu indices: worn 0-5, pack 6-59, player 60 up to the end.
        int worn = WORN.length, packEnd = worn + ConstructPack.MAX_SLOTS, all = this.slots.size();
        if (index < packEnd) {
            // true fills the player side from its last slot backwards.
            if (!moveItemStackTo(stack, packEnd, all, true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            // Only the four armour slots are tried, never the hands. mayPlace ensures only a
            // matching piece goes in.
            for (int i = 0; i < 4 && !moved; i++) { // armour into the matching worn slot
                Slot w = this.slots.get(i);
                if (!w.hasItem() && w.mayPlace(stack)) moved = moveItemStackTo(stack, i, i + 1, false);
            }
            // Returning EMPTY when nothing moved ends the shift-click loop.
            if (!moved && !moveItemStackTo(stack, worn, packEnd, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }
}
