/*
 * These are static helpers for an item stack's BoundItemComponent. Every accessor goes through
 * component(), which returns a valid component as it is. Otherwise it migrates the legacy
 * custom-data compound into a new component and strips that tag, so even the getters can write to
 * the stack. The setters rebuild the record with one field changed, and clearBound removes both
 * forms.
 */
package io.github.gartetec.waywardcraft.enchantment;

import io.github.gartetec.waywardcraft.bounditem.BoundItemComponent;
import io.github.gartetec.waywardcraft.bounditem.WaywardComponents;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Ghost-item helpers read and write the shared bound-item component.
 *
 * <p>The legacy {@code waywardcraft_haunted} NBT compound is no longer the storage. It is read once
 * during the soft migration and removed from items when those items are touched.
 */
public final class GhostItemData {
    private static final String TAG_KEY = "waywardcraft_haunted";
    private static final String LEGACY_GHOST_ITEM_ID = "ghost_item_id";
    private static final String LEGACY_SESSION_ID = "session_id";
    private static final String LEGACY_GHOST_UUID = "ghost_uuid";
    private GhostItemData() {}

    private static BoundItemComponent component(ItemStack stack) {
        // Null or empty stacks have no binding and are never modified.
        if (stack == null || stack.isEmpty()) return null;
        BoundItemComponent c = stack.get(WaywardComponents.BOUND_ITEM.get());
        // An invalid component falls through to the legacy check and is replaced only if a legacy
        // item id exists; otherwise null is returned.
        if (c != null && c.isValid()) return c;
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag legacy = root.getCompound(TAG_KEY);
        // The item id is mandatory: if it is missing or cannot be parsed, migration stops and the
        // legacy tag stays in place.
        if (!legacy.contains(LEGACY_GHOST_ITEM_ID)) return null;
        UUID itemId;
        try { itemId = UUID.fromString(legacy.getString(LEGACY_GHOST_ITEM_ID)); }
        catch (IllegalArgumentException ignored) { return null; }
        // Owner and session are optional, so a malformed value becomes null instead of blocking
        // the migration.
        UUID owner = null, session = null;
        if (legacy.contains(LEGACY_GHOST_UUID))
            try { owner = UUID.fromString(legacy.getString(LEGACY_GHOST_UUID)); }
            catch (IllegalArgumentException ignored) {}
        if (legacy.contains(LEGACY_SESSION_ID))
            try { session = UUID.fromString(legacy.getString(LEGACY_SESSION_ID)); }
            catch (IllegalArgumentException ignored) {}
        // Migrated bindings start at revision 1.
        c = new BoundItemComponent(itemId, owner, 1L, session);
        stack.set(WaywardComponents.BOUND_ITEM.get(), c);
        // The legacy tag is stripped only after the new component has been stored.
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY,
            cd -> cd.update(t -> t.remove(TAG_KEY)));
        return c;
    }

    public static UUID getItemId(ItemStack stack) {
        BoundItemComponent c = component(stack);
        return c != null && c.isValid() ? c.itemId() : null;
    }

    public static boolean hasItemId(ItemStack stack) {
        BoundItemComponent c = component(stack);
        return c != null && c.isValid();
    }

    public static boolean isBound(ItemStack stack) {
        BoundItemComponent c = component(stack);
        return c != null && c.isValid();
    }

    /**
     * This can return null even for a valid binding when no session was recorded.
     */
    public static UUID getSessionId(ItemStack stack) {
        BoundItemComponent c = component(stack);
        return c == null ? null : c.sessionId();
    }

    public static void setSessionId(ItemStack stack, UUID sessionId) {
        BoundItemComponent c = component(stack);
        // The setters never create a binding; on an unbound stack they do nothing.
        if (c == null || !c.isValid()) return;
        // The revision and the other fields are carried over unchanged.
        stack.set(WaywardComponents.BOUND_ITEM.get(), new BoundItemComponent(c.itemId(), c.ownerId(), c.revision(), sessionId));
    }

    public static UUID getGhostUuid(ItemStack stack) {
        BoundItemComponent c = component(stack);
        return c == null ? null : c.ownerId();
    }

    public static void setGhostUuid(ItemStack stack, UUID ghostUuid) {
        BoundItemComponent c = component(stack);
        if (c == null || !c.isValid()) return;
        stack.set(WaywardComponents.BOUND_ITEM.get(), new BoundItemComponent(c.itemId(), ghostUuid, c.revision(), c.sessionId()));
    }

    /** Removes the full shared bound-item component (relation, owner, revision, and session) and any legacy tag. */
    public static void clearBound(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        // No migration is attempted here; the legacy tag is removed directly along with the
        // component.
        stack.remove(WaywardComponents.BOUND_ITEM.get());
        stack.update(DataComponents.CUSTOM_DATA, CustomData.EMPTY,
            cd -> cd.update(t -> t.remove(TAG_KEY)));
    }
}
