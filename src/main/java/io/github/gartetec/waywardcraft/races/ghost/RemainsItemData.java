package io.github.gartetec.waywardcraft.races.ghost;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Identity on the death remains item: which player died, and on which death. */
public final class RemainsItemData {

    private static final String OWNER_KEY = "remains_owner";
    private static final String DEATH_ID_KEY = "remains_death_id";

    private RemainsItemData() {}

    /** Returns the UUID of the player this remains belongs to, or null. */
    public static UUID getOwner(ItemStack stack) {
        // Reads from a copy of the tag; a missing key reads as "", giving null.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String s = tag.getString(OWNER_KEY);
        // A non-empty string that is not a UUID makes fromString throw IllegalArgumentException.
        return s.isEmpty() ? null : UUID.fromString(s);
    }

    public static void setOwner(ItemStack stack, UUID owner) {
        // Starts from empty custom data when there is none; other keys are kept.
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, cd ->
                cd.update(t -> t.putString(OWNER_KEY, owner.toString())));
    }

    /** Returns the death id these remains are bound to ("" when unset). */
    public static String getDeathId(ItemStack stack) {
        // "" when the key or the custom data is missing.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getString(DEATH_ID_KEY);
    }

    public static void setDeathId(ItemStack stack, String deathId) {
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY, cd ->
                cd.update(t -> t.putString(DEATH_ID_KEY, deathId)));
    }

}
