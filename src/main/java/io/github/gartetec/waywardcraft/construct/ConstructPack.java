package io.github.gartetec.waywardcraft.construct;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * The construct's carrying inventory: {@link #MAX_SLOTS} backing slots, of
 * which {@code rows * 9} are open, with stack limits scaled by a multiplier.
 */
public final class ConstructPack extends SimpleContainer {
    public static final int BASE_ROWS = 3;
    public static final int MAX_ROWS = 6;
    public static final int MAX_SLOTS = MAX_ROWS * 9;

    private int rows = BASE_ROWS;
    private int multiplier = 1;

    public ConstructPack() {
        super(MAX_SLOTS);
    }

    public int rows() {
        return rows;
    }

    public int multiplier() {
        return multiplier;
    }

    /** How many slots are open: {@code rows * 9}, the first of the backing slots. */
    public int openSlots() {
        return rows * 9;
    }

    /**
     * The per-slot limit for this item: its own max stack size scaled by the
     * multiplier, with unstackable items kept at one.
     */
    public int getMaxStackSize(ItemStack stack) {
        int base = stack.getMaxStackSize();
        // Items with a max stack size of 1 or less stay at one; others scale. With multiplier 4, a
        // 16-stack item holds 64 per slot and a 64-stack item holds 256.
        return base <= 1 ? 1 : base * multiplier;
    }

    /** Slot limit ignoring the item. */
    @Override
    public int getMaxStackSize() {
        // This ignores the item: multiplier 64 gives 4096, even for items whose own limit is
        // lower.
        return 64 * multiplier;
    }

    /** Only open slots accept items. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot < openSlots();
    }

    /**
     * Inserts into the open slots, merging into matching stacks first, capped
     * by each item's own limit. Returns what did not fit.
     */
    @Override
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Works on a copy, so the caller's stack keeps its count; any leftover comes back as this
        // copy.
        ItemStack moving = stack.copy();
        int open = openSlots();
        // First pass tops up matching stacks, so partial stacks fill before any empty slot is
        // used.
        for (int i = 0; i < open && !moving.isEmpty(); i++) {
            ItemStack in = getItem(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, moving)) {
                int room = getMaxStackSize(in) - in.getCount();
                if (room > 0) {
                    int n = Math.min(room, moving.getCount());
                    in.grow(n);
                    moving.shrink(n);
                }
            }
        }
        for (int i = 0; i < open && !moving.isEmpty(); i++) {
            if (getItem(i).isEmpty()) {
                // A new stack is capped by the item's scaled limit, so one call can spread across
                // several empty slots.
                int n = Math.min(getMaxStackSize(moving), moving.getCount());
                super.setItem(i, moving.split(n));
            }
        }
        setChanged();
        // Returns EMPTY rather than a zero-count copy when everything fitted.
        return moving.isEmpty() ? ItemStack.EMPTY : moving;
    }

    /** Whether any open slot has room, by each item's own limit. */
    @Override
    public boolean canAddItem(ItemStack stack) {
        for (int i = 0; i < openSlots(); i++) {
            ItemStack in = getItem(i);
            if (in.isEmpty()) {
                return true;
            }
            if (ItemStack.isSameItemSameComponents(in, stack)
                    && in.getCount() < getMaxStackSize(in)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the shape, moving items out of closed slots into open ones.
     * Returns what no longer fits.
     */
    public List<ItemStack> setShape(int rows, int multiplier) {
        // Rows are clamped to 3..6 and the multiplier to 1..64. For example, setShape(10, 0) gives
        // 6 rows with multiplier 1.
        this.rows = Math.max(BASE_ROWS, Math.min(MAX_ROWS, rows));
        this.multiplier = Math.max(1, Math.min(64, multiplier));
        List<ItemStack> out = new ArrayList<>();
        // Closed slots are read and cleared through the base API.
        for (int i = openSlots(); i < MAX_SLOTS; i++) {
            ItemStack stack = super.getItem(i);
            if (!stack.isEmpty()) {
                // The slot is cleared before the stack is re-added, so the items exist only once.
                // Whatever does not fit goes back to the caller.
                super.setItem(i, ItemStack.EMPTY);
                ItemStack left = addItem(stack);
                if (!left.isEmpty()) {
                    out.add(left);
                }
            }
        }
        return out;
    }

    /** Changes the shape without moving any items. */
    public void showShape(int rows, int multiplier) {
        // Same clamps as setShape. Items in newly closed slots stay where they are.
        this.rows = Math.max(BASE_ROWS, Math.min(MAX_ROWS, rows));
        this.multiplier = Math.max(1, Math.min(64, multiplier));
    }

    /** Removes everything, split into stacks of each item's own limit. */
    public List<ItemStack> takeAll() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < MAX_SLOTS; i++) {
            ItemStack stack = super.getItem(i);
            if (!stack.isEmpty()) {
                super.setItem(i, ItemStack.EMPTY);
                while (!stack.isEmpty()) {
                    // Splits by the item's own max, not the multiplier, so 200 of a 64-stack item
                    // come out as 64, 64, 64, 8. The max(1, ...) keeps the loop finite.
                    out.add(stack.split(Math.max(1, stack.getMaxStackSize())));
                }
            }
        }
        return out;
    }

    public ListTag save(HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        for (int i = 0; i < MAX_SLOTS; i++) {
            ItemStack stack = super.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag tag = new CompoundTag();
                tag.putInt("Slot", i);
                // The true count can exceed the item's own max stack size, so it is kept
                // separately under "n".
                tag.put("item", stack.copyWithCount(1).save(lookup));
                tag.putInt("n", stack.getCount());
                list.add(tag);
            }
        }
        return list;
    }

    /** Replaces the contents from a save. */
    public void load(ListTag list, HolderLookup.Provider lookup) {
        // Every slot is emptied first, so loading replaces the contents rather than merging into
        // them.
        for (int i = 0; i < MAX_SLOTS; i++) {
            super.setItem(i, ItemStack.EMPTY);
        }
        for (int idx = 0; idx < list.size(); idx++) {
            CompoundTag tag = list.getCompound(idx);
            if (tag.contains("item")) {
                int slot = tag.getInt("Slot");
                ItemStack stack = ItemStack.parseOptional(lookup, tag.getCompound("item"));
                // Entries with an out-of-range slot or an unparsable item are dropped.
                if (!stack.isEmpty() && slot >= 0 && slot < MAX_SLOTS) {
                    // A missing or non-positive "n" loads as a count of 1.
                    stack.setCount(Math.max(1, tag.getInt("n")));
                    super.setItem(slot, stack);
                }
            } else {
                // Entry without a slot: inserted like a new item.
                ItemStack stack = ItemStack.parseOptional(lookup, tag);
                if (!stack.isEmpty()) {
                    addItem(stack);
                }
            }
        }
    }

    /** Loads the tag if it is a list; anything else is ignored. */
    public void loadAny(Tag tag, HolderLookup.Provider lookup) {
        if (tag instanceof ListTag list) {
            load(list, lookup);
        }
    }
}
