package io.github.gartetec.waywardcraft.races.grace;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * NBT helpers for reading and writing grace item metadata.
 * All data is stored as custom_data tags on the ItemStack.
 */
public final class GraceItemData {

    private static final String OWNER_KEY = "grace_owner";
    private static final String OWNER_NAME_KEY = "grace_owner_name";
    private static final String AMOUNT_KEY = "grace_amount";

    private GraceItemData() {}

    /** Returns the grace amount from the stack's NBT, or 1 if not set. */
    public static int getAmount(ItemStack stack) {
        // Reads work on a copied tag, so they never modify the stack.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Values that are missing, zero or negative all read as 1.
        return tag.contains(AMOUNT_KEY) ? Math.max(1, tag.getInt(AMOUNT_KEY)) : 1;
    }

    /** Sets the grace amount in the stack's NBT. */
    public static void setAmount(ItemStack stack, int amount) {
        // Writes are clamped to at least 1 as well. Other keys in the custom data are kept.
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, cd ->
                cd.update(t -> t.putInt(AMOUNT_KEY, Math.max(1, amount))));
    }

    /** Returns the owner UUID, or null if not set. */
    public static UUID getOwner(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // getString returns an empty string when the key is missing.
        String s = tag.getString(OWNER_KEY);
        // A non-empty string that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException.
        return s.isEmpty() ? null : UUID.fromString(s);
    }

    /** Sets the owner UUID. */
    public static void setOwner(ItemStack stack, UUID owner) {
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, cd ->
                cd.update(t -> t.putString(OWNER_KEY, owner.toString())));
    }

    /**
     * Returns the cached display name of the grace owner, or an empty string if
     * none is embedded. Used by {@link GraceItem#appendHoverText} before falling
     * back to a lookup.
     */
    public static String getOwnerName(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Empty string when no name was cached.
        return tag.getString(OWNER_NAME_KEY);
    }

    /** Caches the owner's display name on the stack so tooltips render cheaply. */
    public static void setOwnerName(ItemStack stack, String name) {
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, cd ->
                cd.update(t -> t.putString(OWNER_NAME_KEY, name)));
    }
}
