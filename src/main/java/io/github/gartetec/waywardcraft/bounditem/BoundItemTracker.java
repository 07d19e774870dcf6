package io.github.gartetec.waywardcraft.bounditem;

import io.github.gartetec.waywardcraft.enchantment.WaywardEnchantments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Live location/state tracking for bound items, backed by a persisted
 * registry. The registry stores the item's last-known location; this class is the
 * thing that actually keeps that record honest as items move around the world.
 *
 * <p>Every server tick we walk every player inventory and ender chest, and at a
 * fixed interval every item entity, and {@link #observe} any bound stack we find —
 * that fixes stale locations in the registry.
 *
 * <p>All public methods are static; there's no instance state.
 */
public final class BoundItemTracker {
    /**
     * Static utility holder; the constructor is private so no instances are made.
     */
    private BoundItemTracker() {}

    /**
     * A null loc is cached as well, so a miss is not rescanned until the entry expires. tick is
     * the overworld game time when the entry was stored.
     */
    private record CachedLocation(BoundLocation loc, long tick) {}
    public record BoundLocation(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * Short-TTL per-item location cache so repeated lookups of the same item
     * don't re-walk every player inventory.
     */
    private static final Map<UUID, CachedLocation> LOCATION_CACHE = new HashMap<>();

    /** How many ticks between item-entity sweeps. Per-tick player sweeps carry the common case. */
    private static final int SCAN_ENTITY_INTERVAL = 100;
    /** How often to reconcile registry state against observed world state (catches duplicates/losses). */
    private static final int AUDIT_INTERVAL = 200;
    /** How long a MISSING item can stay unobserved before a fresh copy is returned to its owner. */
    private static final long MISSING_GRACE_TICKS = 600L;
    /** How long a location cache entry stays valid, in ticks. */
    private static final long LOCATION_CACHE_TICKS = 15L;

    // --- Component helpers ---

    /** Get the bound item component (EMPTY if absent), or null for a null or empty stack. */
    public static BoundItemComponent getComponent(ItemStack stack) {
        // A non-empty stack without the component yields EMPTY, not null, so callers must also
        // check isValid.
        if (stack == null || stack.isEmpty()) return null;
        return stack.getOrDefault(WaywardComponents.BOUND_ITEM.get(), BoundItemComponent.EMPTY);
    }

    public static boolean isBound(ItemStack stack) {
        BoundItemComponent c = getComponent(stack);
        return c != null && c.isValid();
    }

    /**
     * Matches on itemId only, without checking isValid. itemId must not be null, since equals is
     * called on it.
     */
    public static boolean isBoundId(ItemStack stack, UUID itemId) {
        BoundItemComponent c = getComponent(stack);
        return c != null && itemId.equals(c.itemId());
    }

    public static UUID getItemId(ItemStack stack) {
        BoundItemComponent c = getComponent(stack);
        return c == null ? null : c.itemId();
    }

    public static UUID getOwnerId(ItemStack stack) {
        BoundItemComponent c = getComponent(stack);
        return c == null ? null : c.ownerId();
    }

    // --- Bind / unbind ---

    /**
     * Bind an item to the given owner. Sets the component, applies the Spiritbound
     * and Curse of Haunted enchantments, makes the stack unbreakable, and registers
     * the item in the server-side registry.
     *
     * @return the new item's UUID, or null if stack/holder is invalid
     */
    public static UUID bind(ItemStack stack, UUID ownerId, HolderLookup.Provider lookup, ServerPlayer holder) {
        // Returns before touching the stack, so a rejected call leaves it unchanged.
        if (stack == null || stack.isEmpty() || holder == null) return null;
        UUID itemId = UUID.randomUUID();
        UUID sessionId = UUID.randomUUID();

        stack.set(WaywardComponents.BOUND_ITEM.get(),
                new BoundItemComponent(itemId, ownerId, 1L, sessionId));
        // One item per stack, because the audit counts a whole stack as a single occurrence.
        stack.setCount(1);

        WaywardEnchantments.apply(stack, lookup, WaywardEnchantments.SPIRITBOUND);
        WaywardEnchantments.apply(stack, lookup, WaywardEnchantments.CURSE_OF_HAUNTED);
        // The false flag only hides the tooltip line; the stack is unbreakable either way.
        stack.set(DataComponents.UNBREAKABLE, new net.minecraft.world.item.component.Unbreakable(false));

        BoundItemRegistry reg = BoundItemRegistry.get(holder.getServer());
        BoundItemRecord rec = new BoundItemRecord(itemId, ownerId,
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
        rec.locationType = BoundItemLocation.PLAYER_INVENTORY;
        rec.entityId = holder.getUUID();
        rec.dimension = holder.level().dimension();
        rec.pos = holder.blockPosition().immutable();
        rec.state = BoundItemState.ACTIVE;
        rec.lastSeenTick = holder.level().getGameTime();
        // Matches the revision of 1 written into the component above.
        rec.revision = 1L;
        reg.put(rec);
        return itemId;
    }

    /** Strip the binding component from a stack. */
    public static void unbind(ItemStack stack) {
        BoundItemComponent c = getComponent(stack);
        if (c == null || !c.isValid()) return;
        // Only the component is removed. The enchantments, the unbreakable flag and the registry
        // record all stay.
        stack.remove(WaywardComponents.BOUND_ITEM.get());
    }

    /** Tombstone a bound item in the registry without touching any stack. */
    public static void unbind(MinecraftServer server, UUID itemId) {
        if (itemId == null) return;
        BoundItemRegistry reg = BoundItemRegistry.get(server);
        // Only existing records are tombstoned. The cache entry is dropped regardless, so the next
        // lookup rescans.
        if (reg.get(itemId) != null) reg.tombstone(itemId);
        LOCATION_CACHE.remove(itemId);
    }

    // --- Observation / reconciliation ---

    /**
     * Called whenever we see an item stack — player inventory, ender chest, item
     * entity. Updates the registry's last-known location if it differs, and
     * always refreshes the last-seen tick.
     */
    public static void observe(ItemStack stack, BoundItemLocation type, UUID entityId,
                               ServerLevel level, BlockPos pos, int slot) {
        BoundItemComponent c = getComponent(stack);
        if (c == null || !c.isValid()) return;
        BoundItemRegistry reg = BoundItemRegistry.get(level.getServer());
        BoundItemRecord rec = reg.get(c.itemId());
        // A stack that carries a component the registry doesn't know is never adopted.
        if (rec == null) return; // unregistered — ignore
        // The slot is part of the location, so shuffling within one inventory counts as a move and
        // bumps the revision.
        boolean moved = rec.locationType != type
                || rec.slot != slot
                || !Objects.equals(rec.entityId, entityId)
                || !Objects.equals(rec.pos, pos)
                || !Objects.equals(rec.dimension, level.dimension());
        if (moved) {
            rec.locationType = type;
            rec.entityId = entityId;
            rec.dimension = level.dimension();
            rec.pos = pos == null ? null : pos.immutable();
            rec.slot = slot;
            // A sighting after a move overrides MISSING or DUPLICATE. Without a move, the state is
            // left for the audit to settle.
            rec.state = BoundItemState.ACTIVE;
            rec.lastKnownOwnerId = rec.ownerId;
            rec.revision++;
        }
        // The last-seen tick is refreshed on every sighting, but put is only called when something
        // moved.
        rec.lastSeenTick = level.getGameTime();
        if (moved) reg.put(rec);
    }

    /** Walk a player's main inventory, armor, offhand and ender chest and observe every bound stack we find. */
    public static void observePlayer(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        UUID uid = player.getUUID();
        var items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++)
            if (isBound(items.get(i)))
                observe(items.get(i), BoundItemLocation.PLAYER_INVENTORY, uid, level, pos, i);
        var armor = player.getInventory().armor;
        for (int i = 0; i < armor.size(); i++)
            if (isBound(armor.get(i)))
                observe(armor.get(i), BoundItemLocation.PLAYER_INVENTORY, uid, level, pos, 100 + i);
        var offhand = player.getInventory().offhand;
        for (int i = 0; i < offhand.size(); i++)
            if (isBound(offhand.get(i)))
                observe(offhand.get(i), BoundItemLocation.PLAYER_INVENTORY, uid, level, pos, 200 + i);
        Container ender = player.getEnderChestInventory();
        for (int i = 0; i < ender.getContainerSize(); i++) {
            ItemStack stack = ender.getItem(i);
            if (isBound(stack))
                observe(stack, BoundItemLocation.PLAYER_ENDER_CHEST, uid, level, pos, i);
        }
    }

    /** Sweep every loaded item entity across every dimension for bound stacks. */
    private static void scanItemEntities(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels())
            for (Entity e : level.getEntities().getAll())
                if (e instanceof ItemEntity ie && isBound(ie.getItem()))
                    observe(ie.getItem(), BoundItemLocation.ITEM_ENTITY, ie.getUUID(),
                            level, ie.blockPosition(), -1);
    }

    // --- Location lookup with cache ---

    /** Returns the dimension + position of the live bound item, or null if not currently found. */
    public static BoundLocation findBoundLocation(MinecraftServer server, UUID itemId) {
        if (itemId == null) return null;
        long now = server.overworld().getGameTime();
        CachedLocation cached = LOCATION_CACHE.get(itemId);
        // Entries are served while under 15 ticks old: one stored at 1000 is used through 1014 and
        // rescanned at 1015.
        if (cached != null && now - cached.tick < LOCATION_CACHE_TICKS)
            return cached.loc();
        BoundLocation loc = scanForLocation(server, itemId);
        LOCATION_CACHE.put(itemId, new CachedLocation(loc, now));
        return loc;
    }

    /** The most recent registered location value (not a live check). */
    public static BoundLocation getLastKnownLocation(MinecraftServer server, UUID itemId) {
        BoundItemRecord rec = BoundItemRegistry.get(server).get(itemId);
        if (rec == null || rec.pos == null) return null;
        return new BoundLocation(rec.dimension, rec.pos);
    }

    /**
     * First match wins. Online players are checked before item entities, and the registry state is
     * not consulted.
     */
    private static BoundLocation scanForLocation(MinecraftServer server, UUID itemId) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ServerLevel level = p.serverLevel();
            if (findInSlots(p.getInventory().items, itemId) != null
                    || findInSlots(p.getInventory().armor, itemId) != null
                    || findInSlots(p.getInventory().offhand, itemId) != null
                    || findInContainer(p.getEnderChestInventory(), itemId)) {
                return new BoundLocation(level.dimension(), p.blockPosition());
            }
        }
        for (ServerLevel level : server.getAllLevels())
            for (Entity e : level.getEntities().getAll())
                if (e instanceof ItemEntity ie && isBoundId(ie.getItem(), itemId))
                    return new BoundLocation(level.dimension(), ie.blockPosition());
        return null;
    }

    private static ItemStack findInSlots(net.minecraft.core.NonNullList<ItemStack> slots, UUID itemId) {
        for (ItemStack s : slots) if (isBoundId(s, itemId)) return s;
        return null;
    }

    private static boolean findInContainer(Container container, UUID itemId) {
        for (int i = 0; i < container.getContainerSize(); i++)
            if (isBoundId(container.getItem(i), itemId)) return true;
        return false;
    }

    // --- Tick + audit ---

    public static void tick(MinecraftServer server) {
        // Runs on every tick for every online player.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) observePlayer(p);
        long now = server.overworld().getGameTime();
        // 200 is a multiple of 100, so every audit tick is also a sweep tick. The sweep runs
        // first, so the audit sees fresh last-seen ticks for item entities.
        if (now % SCAN_ENTITY_INTERVAL == 0) scanItemEntities(server);
        if (now % AUDIT_INTERVAL == 0) audit(server);
    }

    /**
     * Reconcile the registry against the bound stacks currently held by online
     * players and item entities. Marks duplicates, flags missing items, and (in the
     * case of an item last seen lying in the world that stayed missing past the grace
     * window) puts a fresh copy back in the owner's inventory.
     */
    private static void audit(MinecraftServer server) {
        BoundItemRegistry reg = BoundItemRegistry.get(server);
        long now = server.overworld().getGameTime();
        // Counts stacks per item id. Since bound stacks hold one item, two stacks with the same id
        // mean a copy exists.
        Map<UUID, Integer> occurrences = new HashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            countOccurrences(occurrences, p.getInventory().items);
            countOccurrences(occurrences, p.getInventory().armor);
            countOccurrences(occurrences, p.getInventory().offhand);
            Container ender = p.getEnderChestInventory();
            for (int i = 0; i < ender.getContainerSize(); i++)
                if (isBound(ender.getItem(i))) occurrences.merge(getItemId(ender.getItem(i)), 1, Integer::sum);
        }
        for (ServerLevel level : server.getAllLevels())
            for (Entity e : level.getEntities().getAll())
                if (e instanceof ItemEntity ie && isBound(ie.getItem()))
                    occurrences.merge(getItemId(ie.getItem()), 1, Integer::sum);

        // Iterates over a copy, so that put and recoverToOwner can change the registry during the
        // loop.
        for (BoundItemRecord rec : new ArrayList<>(reg.items().values())) {
            // Tombstoned and destroyed records are final and never change state here.
            if (rec.state == BoundItemState.TOMBSTONED || rec.state == BoundItemState.DESTROYED) continue;
            int count = occurrences.getOrDefault(rec.itemId, 0);
            // Re-marked on every audit while more than one copy exists, bumping the revision each
            // time.
            if (count > 1) {
                rec.state = BoundItemState.DUPLICATE;
                rec.revision++;
                reg.put(rec);
            } else if (count == 1) {
                if (rec.state == BoundItemState.MISSING || rec.state == BoundItemState.DUPLICATE) {
                    rec.state = BoundItemState.RECOVERED;
                    rec.revision++;
                    reg.put(rec);
                } else if (rec.state != BoundItemState.ACTIVE) {
                    rec.state = BoundItemState.ACTIVE;
                    reg.put(rec);
                }
            } else {
                // First audit with no sighting marks the item MISSING. Other states without a
                // sighting are left as they are.
                if (rec.state == BoundItemState.ACTIVE || rec.state == BoundItemState.IN_TRANSIT) {
                    rec.state = BoundItemState.MISSING;
                    rec.revision++;
                    reg.put(rec);
                } else if (rec.state == BoundItemState.MISSING && rec.locationType == BoundItemLocation.ITEM_ENTITY
                        && now - rec.lastSeenTick > MISSING_GRACE_TICKS) {
                    // Lost beyond the grace window — give the owner a fresh copy. One last seen in an
                    // inventory may lie in a container, which the audit does not walk.
                    recoverToOwner(server, reg, rec);
                }
            }
        }
        LOCATION_CACHE.clear();
    }

    private static void countOccurrences(Map<UUID, Integer> occurrences, net.minecraft.core.NonNullList<ItemStack> slots) {
        for (ItemStack s : slots)
            if (isBound(s)) occurrences.merge(getItemId(s), 1, Integer::sum);
    }

    private static void recoverToOwner(MinecraftServer server, BoundItemRegistry reg, BoundItemRecord rec) {
        // The last known owner takes precedence over the original owner.
        UUID owner = rec.lastKnownOwnerId != null ? rec.lastKnownOwnerId : rec.ownerId;
        if (owner == null || rec.itemType == null) return;
        ServerPlayer ownerPlayer = server.getPlayerList().getPlayer(owner);
        // The record stays MISSING, so the next audit retries.
        if (ownerPlayer == null) return; // they're offline — try again next interval
        net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rec.itemType);
        // An unknown item key resolves to air in the item registry, so this also covers removed
        // item types.
        if (item == null || item == net.minecraft.world.item.Items.AIR) return;

        ItemStack stack = new ItemStack(item, 1);
        // Re-use the ORIGINAL itemId so the registry stays consistent.
        stack.set(WaywardComponents.BOUND_ITEM.get(),
                new BoundItemComponent(rec.itemId, rec.ownerId, rec.revision + 1, UUID.randomUUID()));
        stack.setCount(1);
        HolderLookup.Provider lookup = ownerPlayer.registryAccess();
        WaywardEnchantments.apply(stack, lookup, WaywardEnchantments.SPIRITBOUND);
        WaywardEnchantments.apply(stack, lookup, WaywardEnchantments.CURSE_OF_HAUNTED);
        stack.set(DataComponents.UNBREAKABLE, new net.minecraft.world.item.component.Unbreakable(false));

        // If the inventory has no room, the copy is dropped and the record stays MISSING for the
        // next audit.
        if (ownerPlayer.getInventory().add(stack)) {
            rec.state = BoundItemState.RECOVERED;
            rec.revision++;
            rec.locationType = BoundItemLocation.PLAYER_INVENTORY;
            rec.entityId = ownerPlayer.getUUID();
            rec.dimension = ownerPlayer.level().dimension();
            rec.pos = ownerPlayer.blockPosition().immutable();
            // Resets the last-seen tick, so the grace window restarts from the return.
            rec.lastSeenTick = ownerPlayer.level().getGameTime();
            rec.lastKnownOwnerId = rec.ownerId;
            reg.put(rec);
            ownerPlayer.sendSystemMessage(net.minecraft.network.chat.Component.literal("Your lost bound item has returned to you."));
        }
    }
}
