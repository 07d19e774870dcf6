package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.supernaturalcore.attachment.ItemAttachment;
import io.github.gartetec.supernaturalcore.attachment.WorldAttachmentData;
import io.github.gartetec.waywardcraft.enchantment.WaywardEnchantments;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps a dead player's most attached items.
 *
 * <p>On death, up to {@link #MAX_HELD} trackable, non-iron main-inventory
 * items with the highest {@link WorldAttachmentData} attachment are taken out
 * of the inventory and stored as serialized compounds in the persistent NBT
 * under {@link #HELD_KEY}.
 */
public final class DeathLootHelper {
    /** Persistent-NBT key for the held-stack {@code ListTag}. */
    private static final String HELD_KEY = "waywardcraft:held_loot";
    /** How many items may be held across death. */
    private static final int MAX_HELD = 5;

    private DeathLootHelper() {}

    /** The persistent-NBT key for the held-stack list. */
    public static String heldKey() {
        return HELD_KEY;
    }

    /** Does the player currently have a stored held set? */
    public static boolean hasHeld(ServerPlayer player) {
        return player.getPersistentData().contains(HELD_KEY);
    }

    /**
     * Pick the most attached items, remove them from the inventory and store
     * them as the held set.
     */
    public static void saveOnDeath(ServerPlayer player) {
        // The held set is only picked and stored on the server.
        if (player.level().isClientSide()) {
            return;
        }
        WorldAttachmentData data = WorldAttachmentData.get(player.serverLevel());

        List<Scored> scored = new ArrayList<>();
        // Only the main inventory list is scanned, so armor and offhand are never held.
        NonNullList<ItemStack> items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            // Spiritbound items are left alone: they stay with the player (WaywardCraftEvents.onDrops).
            if (stack.isEmpty() || !ItemAttachment.isTrackable(stack) || GhostUtil.isIronItem(stack)
                    || WaywardEnchantments.isSpiritbound(stack, player.registryAccess())) {
                continue;
            }
            // Score = this player's attachment to the item, by item id.
            UUID id = ItemAttachment.getItemId(stack);
            // The score belongs to this player and item-id pair; other players' attachment doesn't
            // count.
            int score = data.getAttachment(player.getUUID(), id);
            scored.add(new Scored(i, stack, score));
        }
        // Most attached first; ties go to the earlier slot.
        scored.sort((a, b) -> Integer.compare(b.attachment, a.attachment));

        // This keeps at most MAX_HELD entries. With fewer candidates all are held, and with none
        // the stored list is empty.
        List<Scored> held = scored.subList(0, Math.min(MAX_HELD, scored.size()));

        ListTag kept = new ListTag();
        for (Scored s : held) {
            // Each stack is serialized before its slot is cleared.
            kept.add(s.stack.saveOptional(player.registryAccess()));
            // Clearing by slot removes the whole stack, whatever its count.
            player.getInventory().setItem(s.slot, ItemStack.EMPTY);
        }
        // This replaces any earlier held set. An empty list is still stored, so hasHeld then
        // reports true.
        player.getPersistentData().put(HELD_KEY, kept);
    }

    /**
     * The stored held set, parsed back into stacks; empty entries are skipped.
     * Does not clear the store.
     */
    public static List<ItemStack> materializeHeld(ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>();
        CompoundTag persistent = player.getPersistentData();
        // With nothing stored, a new empty list is returned.
        if (!persistent.contains(HELD_KEY)) {
            return stacks;
        }
        HolderLookup.Provider lookup = player.registryAccess();
        // Asking for TAG_COMPOUND yields an empty list if the key holds another list type, so the
        // cast below only sees compounds.
        for (Tag t : persistent.getList(HELD_KEY, Tag.TAG_COMPOUND)) {
            // parseOptional gives an empty stack for entries it can't read, and those are skipped.
            ItemStack stack = ItemStack.parseOptional(lookup, (CompoundTag) t);
            if (!stack.isEmpty()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /** Drop the held items at the player and clear the store. */
    public static void dropHeld(ServerPlayer player) {
        // The store must be read before it is cleared.
        dropStacks(player, materializeHeld(player));
        clearHeld(player);
    }

    /** Drop the given stacks at the player with a short pickup delay. */
    public static void dropStacks(ServerPlayer player, List<ItemStack> stacks) {
        if (player.level().isClientSide()) {
            return;
        }
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                continue;
            }
            ItemEntity item = new ItemEntity(player.level(),
                    player.getX(), player.getEyeY() - 0.3, player.getZ(), stack);
            // The 40-tick delay (2 seconds) passes before the items can be picked up.
            item.setPickUpDelay(40);
            player.level().addFreshEntity(item);
        }
    }

    /** Forget the stored held set. */
    public static void clearHeld(ServerPlayer player) {
        // Removing an absent key does nothing.
        player.getPersistentData().remove(HELD_KEY);
    }

    private record Scored(int slot, ItemStack stack, int attachment) {}
}
