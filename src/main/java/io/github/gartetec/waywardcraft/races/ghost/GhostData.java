package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Typed accessors for the Ghost race state (stored in the instance tag).
 */
public final class GhostData {
    /** Binding type values. */
    public static final String TYPE_NONE = "none";
    public static final String TYPE_RADIUS = "radius";
    public static final String TYPE_ITEM = "item";

    private GhostData() {
    }

    /**
     * Whether this ghost is currently MATERIALIZED (physical body in the world).
     */
    public static boolean isMaterialized(SupernaturalRaceInstance instance) {
        // A missing tag reads as not materialized.
        return instance.getTag() != null && instance.getTag().getBoolean("materialized");
    }

    public static void setMaterialized(SupernaturalRaceInstance instance, boolean materialized) {
        instance.getOrCreateTag().putBoolean("materialized", materialized);
        instance.markDirty();
    }

    /**
     * The stored "was materialized" flag. Setting it does not mark the
     * instance dirty.
     */
    public static boolean wasMaterialized(SupernaturalRaceInstance instance) {
        return instance.getTag() != null && instance.getTag().getBoolean("was_materialized");
    }

    public static void setWasMaterialized(SupernaturalRaceInstance instance, boolean was) {
        instance.getOrCreateTag().putBoolean("was_materialized", was);
    }

    /**
     * Flips the materialized flag and marks the race dirty for sync. Pass the
     * owning player so the client picks up the body-state change.
     */
    public static void setMaterialized(SupernaturalRaceInstance instance, LivingEntity owner, boolean materialized) {
        setMaterialized(instance, materialized);
        // With a null owner, only the instance is marked dirty.
        if (owner != null) RaceAPI.getRaceFrom(owner).markDirty();
    }

    /** The "mastery" progress; {@link #addMastery} caps it at 1000. */
    public static int getMastery(SupernaturalRaceInstance instance) {
        return instance.getTag() == null ? 0 : instance.getTag().getInt("mastery");
    }

    public static void setMastery(SupernaturalRaceInstance instance, int mastery) {
        instance.getOrCreateTag().putInt("mastery", mastery);
        instance.markDirty();
    }

    /** Adds {@code amount} mastery points, clamped to the 1000 ceiling. */
    public static void addMastery(SupernaturalRaceInstance instance, int amount) {
        // Only the upper bound is clamped. For example, 990 + 25 gives 1000. A negative amount can
        // take it below 0, and setMastery itself does not clamp.
        setMastery(instance, Math.min(1000, getMastery(instance) + amount));
    }

    /** The ghost's XP pool. 0 if not yet initialized. */
    public static long getGhostXp(SupernaturalRaceInstance instance) {
        return instance.getTag() == null ? 0L : instance.getTag().getLong("ghost_xp");
    }

    /** Adds XP and marks the race dirty so the client sees it. */
    public static void addGhostXp(SupernaturalRaceInstance instance, long amount) {
        instance.getOrCreateTag().putLong("ghost_xp", getGhostXp(instance) + amount);
        instance.markDirty();
    }

    /** Adds a FRACTIONAL XP amount, banking the sub-1 remainder so small
     * amounts still accumulate instead of rounding to 0. */
    public static void addGhostXpFraction(SupernaturalRaceInstance instance, double amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // Example: a bank of 0.7 plus 0.5 gives 1.2. That adds 1 XP and keeps 0.2. The cast
        // truncates toward zero, so a negative sum adds nothing and stays banked.
        double frac = tag.getDouble("ghost_xp_frac") + amount;
        long whole = (long) frac;
        if (whole > 0) {
            tag.putLong("ghost_xp", getGhostXp(instance) + whole);
            frac -= whole;
        }
        tag.putDouble("ghost_xp_frac", frac);
        instance.markDirty();
    }

    /** Banked points not yet taken. */
    public static long getPendingPoints(SupernaturalRaceInstance instance) {
        return instance.getTag() == null ? 0L : instance.getTag().getLong("pending_points");
    }

    public static void addPendingPoints(SupernaturalRaceInstance instance, long amount) {
        instance.getOrCreateTag().putLong("pending_points", getPendingPoints(instance) + amount);
        instance.markDirty();
    }

    /** Adds a FRACTIONAL point amount, banking the sub-1 remainder (see
     * {@link #addGhostXpFraction}). */
    public static void addPendingPointsFraction(SupernaturalRaceInstance instance, double amount) {
        CompoundTag tag = instance.getOrCreateTag();
        // Same banking as the XP fraction: 0.4 + 0.9 adds 1 point and keeps 0.3.
        double frac = tag.getDouble("pending_points_frac") + amount;
        long whole = (long) frac;
        if (whole > 0) {
            tag.putLong("pending_points", getPendingPoints(instance) + whole);
            frac -= whole;
        }
        tag.putDouble("pending_points_frac", frac);
        instance.markDirty();
    }

    /** Empties the bank, returning the count it held. */
    public static long takePendingPoints(SupernaturalRaceInstance instance) {
        long pending = getPendingPoints(instance);
        // Writes 0 even when the bank was already empty. The fractional remainder is kept.
        instance.getOrCreateTag().putLong("pending_points", 0L);
        instance.markDirty();
        return pending;
    }

    /** The ghost variant — the instance variant. */
    public static String getVariant(SupernaturalRaceInstance instance) {
        return instance.getVariant();
    }

    public static boolean isVariant(SupernaturalRaceInstance instance, String variant) {
        // A null instance variant compares false. The argument itself must not be null.
        return variant.equals(instance.getVariant());
    }

    /** Remaining iron materialization lock ticks. */
    public static int getIronLockTicks(SupernaturalRaceInstance instance) {
        return instance.getTag() == null ? 0 : instance.getTag().getInt("iron_lock");
    }

    public static void setIronLockTicks(SupernaturalRaceInstance instance, int ticks) {
        setIronLockTicks(instance, ticks, "unspecified");
    }

    /**
     * Logged setter: writes the lock and records the reason in the debug log
     * (see {@link WaywardDebug#log}).
     */
    public static void setIronLockTicks(SupernaturalRaceInstance instance, int ticks, String reason) {
        int old = getIronLockTicks(instance);
        // An unchanged value skips the write, the dirty mark and the log.
        if (old == ticks) return;
        instance.getOrCreateTag().putInt("iron_lock", ticks);
        // mark dirty when the lock starts or ends, and on whole seconds
        if (old <= 0 || ticks <= 0 || ticks % 20 == 0) instance.markDirty();
        // log starts, ends and increases, not the countdown
        if (old <= 0 || ticks <= 0 || ticks > old)
            WaywardDebug.log(WaywardDebug.MATERIALIZATION, "iron_lock {} -> {} ({})", old, ticks, reason);
    }

    /** Stored boundary rearm game time (0 if unset). */
    public static long getBoundaryRearmAt(SupernaturalRaceInstance instance) {
        return instance.getTag() == null ? 0L : instance.getTag().getLong("boundary_rearm_at");
    }

    public static void setBoundaryRearmAt(SupernaturalRaceInstance instance, long gameTime) {
        // Not marked dirty, so it reaches the client only with a later sync.
        instance.getOrCreateTag().putLong("boundary_rearm_at", gameTime);
    }

    // ---- Binding ----

    /** The binding type: {@link #TYPE_NONE} / {@link #TYPE_RADIUS} / {@link #TYPE_ITEM}. */
    public static String getBindType(SupernaturalRaceInstance instance) {
        // With a tag but no bind_type key this returns an empty string, not TYPE_NONE.
        return instance.getTag() == null ? TYPE_NONE : instance.getTag().getString("bind_type");
    }

    /**
     * Binds the ghost to a round area around a fixed center.
     */
    public static void setRadiusBinding(SupernaturalRaceInstance instance, int radius, BlockPos anchor, String dim) {
        CompoundTag tag = instance.getOrCreateTag();
        // Overwrites the type only. Any item and session fields from an earlier item binding
        // remain in the tag.
        tag.putString("bind_type", TYPE_RADIUS);
        tag.putInt("bind_radius", radius);
        tag.putInt("anchor_x", anchor.getX());
        tag.putInt("anchor_y", anchor.getY());
        tag.putInt("anchor_z", anchor.getZ());
        tag.putString("anchor_dim", dim);
        instance.markDirty();
    }

    /**
     * Binds the ghost to an item. {@code sessionId} is stored as the bound
     * item session, or removed when null.
     */
    public static void setItemBinding(SupernaturalRaceInstance instance, int radius, String ghostItemId, UUID sessionId) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putString("bind_type", TYPE_ITEM);
        tag.putInt("bind_radius", radius);
        tag.putString("anchor_item", ghostItemId);
        // A null session removes any stale session rather than leaving the old one.
        if (sessionId != null) tag.putString("bound_item_session", sessionId.toString());
        else tag.remove("bound_item_session");
        instance.markDirty();
    }

    /** Clear the binding — sets the type to {@link #TYPE_NONE}. */
    public static void clearBinding(SupernaturalRaceInstance instance) {
        // Only the type changes. Radius, anchor and session stay stored, and setBindRadius later
        // reuses the old anchor.
        instance.getOrCreateTag().putString("bind_type", TYPE_NONE);
        instance.markDirty();
    }

    /**
     * Sets the binding radius and switches the type to radius. Does NOT touch
     * the center or session.
     */
    public static void setBindRadius(SupernaturalRaceInstance instance, int radius) {
        instance.getOrCreateTag().putInt("bind_radius", radius);
        // a radius binding implies a radius boundary.
        instance.getOrCreateTag().putString("bind_type", TYPE_RADIUS);
        instance.markDirty();
    }

    /** Sets the radius center and switches the type to radius, keeping the radius. */
    public static void setBindCenter(SupernaturalRaceInstance instance, BlockPos anchor, String dim) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt("anchor_x", anchor.getX());
        tag.putInt("anchor_y", anchor.getY());
        tag.putInt("anchor_z", anchor.getZ());
        tag.putString("anchor_dim", dim);
        // The radius is kept as stored. It is 0 if never set.
        tag.putString("bind_type", TYPE_RADIUS);
        // the center now (re)binds through the radius type.
        instance.markDirty();
    }

    /** Records the anchor location without changing the binding type. */
    public static void setItemAnchor(SupernaturalRaceInstance instance, BlockPos anchor, String dim) {
        // Used while item-bound, so the type stays as it is.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt("anchor_x", anchor.getX());
        tag.putInt("anchor_y", anchor.getY());
        tag.putInt("anchor_z", anchor.getZ());
        tag.putString("anchor_dim", dim);
        instance.markDirty();
    }

    public static int getBindRadius(SupernaturalRaceInstance instance) {
        return instance.getTag() == null ? 0 : instance.getTag().getInt("bind_radius");
    }

    /** The stored anchor item id; null if there is no tag. */
    public static String getAnchorItem(SupernaturalRaceInstance instance) {
        // With a tag but no key, this gives an empty string rather than null.
        return instance.getTag() == null ? null : instance.getTag().getString("anchor_item");
    }

    /** The anchored item's UUID (parsed from {@link #getAnchorItem}), or null. */
    public static UUID getAnchorItemUuid(SupernaturalRaceInstance instance) {
        String s = getAnchorItem(instance);
        if (s == null || s.isEmpty()) return null;
        try {
            // A stored value that isn't a UUID gives null instead of throwing.
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The stored bound item session, or null if unset. */
    public static UUID getBoundItemSession(SupernaturalRaceInstance instance) {
        String s = instance.getTag() == null ? null : instance.getTag().getString("bound_item_session");
        return (s == null || s.isEmpty()) ? null : UUID.fromString(s);
    }

    /** The stored anchor position, null if there is no tag. */
    public static BlockPos getAnchorPos(SupernaturalRaceInstance instance) {
        if (instance.getTag() == null) return null;
        // Missing coordinates read as 0, so an unset anchor comes back as the origin, not null.
        return new BlockPos(instance.getTag().getInt("anchor_x"),
                instance.getTag().getInt("anchor_y"),
                instance.getTag().getInt("anchor_z"));
    }

    /** The dimension of the anchor. */
    public static String getAnchorDim(SupernaturalRaceInstance instance) {
        // With a tag but no key, this gives an empty string rather than null.
        return instance.getTag() == null ? null : instance.getTag().getString("anchor_dim");
    }
}
