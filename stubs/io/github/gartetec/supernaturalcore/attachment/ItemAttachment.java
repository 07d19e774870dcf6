// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.attachment.ItemAttachment: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.attachment;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Item identity for attachment: a trackable item (one that does not stack) gets a UUID kept in its
 * custom data the first time it is asked for.
 */
public final class ItemAttachment {
    private ItemAttachment() {}

    public static final String KEY = "supernaturalcore:item_id";

    public static boolean isTrackable(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getMaxStackSize() == 1;
    }

    /** The stack's id, assigned and stored on first use. */
    public static UUID getItemId(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag.hasUUID(KEY)) return tag.getUUID(KEY);
        UUID id = UUID.randomUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putUUID(KEY, id));
        return id;
    }

    /** The stack's id if it has one, without assigning. */
    public static UUID peekItemId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(KEY) ? tag.getUUID(KEY) : null;
    }
}
