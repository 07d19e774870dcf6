/*
 * Watches dropped item entities that carry ghost binding data and decides what happens to them
 * each tick. onItemEntityJoin records a bound stack's entity in a shared static map, along with
 * its ghost owner, session and item id. tick ages each entry by one call. It kills the ghost when
 * the item is on fire or in lava, and once the entry reaches age 100 it tries to hand the item
 * back to its owner. checkForDuplicates stands apart: given two bound stacks with the same item
 * id, it empties one of them by session order.
 */
package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.waywardcraft.bounditem.BoundItemTracker;
import io.github.gartetec.waywardcraft.enchantment.GhostItemData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class HauntedItemTracker {
    private HauntedItemTracker() {}

    /**
     * Keyed by the item entity's UUID, so an entity that joins again replaces its entry and
     * restarts at age 0.
     */
    private static final Map<UUID, DroppedHauntedItem> TRACKED = new HashMap<>();

    /**
     * Immutable snapshot whose age counts the tick calls it has survived, so tick swaps in a new
     * record instead of mutating it.
     */
    private record DroppedHauntedItem(int entityId, UUID ghostUuid, int age, UUID sessionId, String ghostItemId) {}

    public static void onItemEntityJoin(ItemEntity itemEntity) {
        ItemStack stack = itemEntity.getItem();
        // Unbound stacks, and bound stacks without a ghost UUID, are never tracked.
        if (!GhostItemData.isBound(stack)) return;
        UUID ghost = GhostItemData.getGhostUuid(stack);
        if (ghost == null) return;
        TRACKED.put(itemEntity.getUUID(), new DroppedHauntedItem(itemEntity.getId(), ghost, 0, GhostItemData.getSessionId(stack), GhostItemData.getItemId(stack).toString()));
    }

    public static void tick(MinecraftServer server) {
        // removeIf drops an entry whenever the lambda returns true, so every exit below that
        // returns true stops tracking that item.
        TRACKED.entrySet().removeIf(entry -> {
            DroppedHauntedItem dropped = entry.getValue();
            // The entity is found by its int id across all levels on every call. If the overworld
            // is not loaded, the lookup is skipped and the entry is dropped.
            Entity entity = server.getLevel(Level.OVERWORLD) == null ? null : findEntity(server, dropped.entityId());
            if (entity == null || !entity.isAlive()) {
                return true;
            }
            dropped = new DroppedHauntedItem(dropped.entityId(), dropped.ghostUuid(), dropped.age() + 1, dropped.sessionId(), dropped.ghostItemId());
            entry.setValue(dropped);
            // Checked after the age bump, so burning takes precedence over the return at age 100
            // in the same call. The ghost is killed before the item entity is removed.
            if (entity.isOnFire() || entity.isInLava()) {
                killGhost(server, dropped.ghostUuid(), dropped.ghostItemId());
                entity.discard();
                return true;
            }
            // Example: an entry added at age 0 reaches 100 on the hundredth tick call it survives
            // and is returned then.
            if (dropped.age() >= 100) {
                ItemEntity itemEntity = (ItemEntity) entity;
                returnTeleport(itemEntity, dropped.ghostUuid());
                return true;
            }
            return false;
        });
    }

    /**
     * The bound-item link is cleared first, whether or not the owner is online, and an id that is
     * not a UUID string is skipped silently. An online owner who is a ghost goes through the
     * bound-item death path. Any other online owner takes maximal generic-kill damage.
     */
    private static void killGhost(MinecraftServer server, UUID ghostUuid, String ghostItemId) {
        if (ghostItemId != null && !ghostItemId.isEmpty()) {
            try {
                BoundItemTracker.unbind(server, UUID.fromString(ghostItemId));
            } catch (IllegalArgumentException ignored) {}
        }
        if (ghostUuid == null) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(ghostUuid);
        if (owner == null) return;

        if (GhostUtil.isGhost(owner)) {
            GhostUtil.handleBoundItemDeath(owner);
        } else {
            owner.hurt(owner.damageSources().genericKill(), Float.MAX_VALUE);
        }
    }

    private static Entity findEntity(MinecraftServer server, int entityId) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(entityId);
            if (e != null) return e;
        }
        return null;
    }

    /**
     * If the owner is online and Inventory.add reports success, the entity is discarded. Otherwise
     * anyone may pick the item up at once, and its lifespan is set to 600.
     */
    private static void returnTeleport(ItemEntity itemEntity, UUID ghostUuid) {
        ServerPlayer owner = itemEntity.getServer().getPlayerList().getPlayer(ghostUuid);
        if (owner != null) {
            ItemStack stack = itemEntity.getItem();
            if (owner.getInventory().add(stack)) {
                itemEntity.discard();
                return;
            }
        }
        itemEntity.setNoPickUpDelay();
        itemEntity.lifespan = 600;
    }

    /**
     * Only one of two bound stacks with the same item id survives. The existing stack is emptied
     * if its session UUID compares lower than or equal to the incoming one; otherwise the incoming
     * stack is emptied. Stacks missing binding or a session are left alone. Shrinking by the full
     * count empties the stack in place, so callers see the result without a return value.
     */
    public static void checkForDuplicates(ItemStack existing, ItemStack incoming) {
        if (!GhostItemData.isBound(existing) || !GhostItemData.isBound(incoming)) return;
        if (!GhostItemData.getItemId(existing).equals(GhostItemData.getItemId(incoming))) return;

        UUID existingSession = GhostItemData.getSessionId(existing);
        UUID incomingSession = GhostItemData.getSessionId(incoming);
        if (existingSession == null || incomingSession == null) return;

        if (existingSession.compareTo(incomingSession) <= 0) {
            existing.shrink(existing.getCount());
        } else {
            incoming.shrink(incoming.getCount());
        }
    }
}
