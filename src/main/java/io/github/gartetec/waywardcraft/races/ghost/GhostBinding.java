package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.supernaturalcore.attachment.ItemAttachment;
import io.github.gartetec.supernaturalcore.attachment.WorldAttachmentData;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.bounditem.BoundItemComponent;
import io.github.gartetec.waywardcraft.bounditem.BoundItemTracker;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.ghost.ability.PartialMaterializationAbility;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Ghost binding: the death roll, radius binding, item binding, and per-tick
 * boundary enforcement.
 *
 * <p>Leaving the boundary pulls the ghost back. A fresh attempt (outside the
 * re-arm guard) also forces partial materialization off and applies an iron
 * lock.
 */
public final class GhostBinding {
    private GhostBinding() {}

    /** Boundary radius around the death spot for a radius binding (blocks). */
    public static final int RADIUS_BIND = 100;

    /** Boundary radius for an item binding (blocks). */
    public static final int ITEM_BIND = 30;

    /** Margin kept inside the boundary on a pull-back (blocks). */
    public static final double PULL_BACK_MARGIN = 3.0;

    /** Minimum iron-lock ticks applied on a fresh boundary attempt. */
    public static final int BOUNDARY_LOCK_TICKS = 200;

    /** Ticks after a fresh boundary attempt before another one counts as fresh. */
    public static final int REARM_GUARD_TICKS = 60;

    // ---- Death binding ------------------------------------------------------

    /**
     * Binding rolled at death: hell ghosts and ghosts in the free realm get no
     * binding. Otherwise an 80% chance of a radius binding around the death
     * spot; the remaining 20% bind one of the held items, if there are any.
     */
    public static void bindOnDeath(SupernaturalRaceInstance instance, ServerPlayer player,
            List<ItemStack> held) {
        if (GhostData.isVariant(instance, "hell_ghost")
                || GhostUtil.isInFreeRealm(player)) {
            // Any earlier binding is wiped, so these ghosts end up unbound.
            GhostData.clearBinding(instance);
            return;
        }
        RandomSource random = player.getRandom();
        // With no held items the result is always a radius binding, whatever the roll. A roll of
        // 0.85 with held items tries an item binding.
        if (random.nextDouble() < 0.80 || held.isEmpty()) {
            GhostData.setRadiusBinding(instance, RADIUS_BIND, player.blockPosition(),
                    player.level().dimension().location().toString());
            return;
        }

        // Null only when every held stack is empty.
        ItemStack chosen = pickItemBound(player, held);
        if (chosen == null) {
            // Nothing pickable: fall back to the radius binding.
            GhostData.setRadiusBinding(instance, RADIUS_BIND, player.blockPosition(),
                    player.level().dimension().location().toString());
            return;
        }
        bindItem(instance, player, chosen);
    }

    /** Weighted pick over the non-empty candidates, each weighted 1 + its attachment. */
    private static ItemStack pickItemBound(ServerPlayer player, List<ItemStack> candidates) {
        // weights lines up with the non-empty candidates in order. For example, attachments 0, 2
        // and 4 give weights 1, 3 and 5, total 9. Rolls 0, 1–3 and 4–8 then pick the first, second
        // and third item.
        List<Integer> weights = new ArrayList<>();
        WorldAttachmentData attachmentData = WorldAttachmentData.get(player.serverLevel());
        int total = 0;
        for (ItemStack stack : candidates) {
            if (stack.isEmpty()) continue;
            var id = ItemAttachment.getItemId(stack);
            int w = 1 + attachmentData.getAttachment(player.getUUID(), id);
            weights.add(w);
            total += w;
        }
        if (weights.isEmpty()) {
            return null;
        }
        // nextInt needs a positive bound. Each weight is at least 1 only while attachments aren't
        // negative.
        int roll = player.getRandom().nextInt(total);
        int acc = 0;
        int i = 0;
        // Empty stacks are skipped exactly as above, so i stays aligned with idx.
        for (int idx = 0; idx < candidates.size(); idx++) {
            if (candidates.get(idx).isEmpty()) continue;
            acc += weights.get(i++);
            if (roll < acc) {
                return candidates.get(idx);
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Bind an item to this ghost through {@link BoundItemTracker}. If the item
     * can't be bound, a radius binding is used instead.
     */
    private static void bindItem(SupernaturalRaceInstance instance, ServerPlayer player,
            ItemStack item) {
        UUID itemUuid = BoundItemTracker.bind(item, player.getUUID(),
                player.registryAccess(), player);
        if (itemUuid == null) {
            GhostData.setRadiusBinding(instance, RADIUS_BIND, player.blockPosition(),
                    player.level().dimension().location().toString());
            return;
        }
        BoundItemComponent bic = BoundItemTracker.getComponent(item);
        // The session id is null when no component can be read back.
        UUID sessionId = bic == null ? null : bic.sessionId();
        GhostData.setItemBinding(instance, ITEM_BIND, itemUuid.toString(), sessionId);
        // The anchor starts at the death spot, and enforce later moves it to the item's tracked
        // location.
        GhostData.setItemAnchor(instance, player.blockPosition(),
                player.level().dimension().location().toString());
    }

    /**
     * Bind this ghost to the given item, unbinding the previously anchored
     * item first.
     */
    public static void forceItemBind(SupernaturalRaceInstance instance, ServerPlayer player,
            ItemStack item) {
        // Rejecting iron first leaves the previous binding untouched.
        if (GhostUtil.isIronItem(item)) {
            // Iron items can't be bound.
            return;
        }
        // Unbind whatever the ghost had before.
        String oldId = GhostData.getAnchorItem(instance);
        // A null or empty id means no previous item to unbind.
        if (oldId != null && !oldId.isEmpty()) {
            try {
                UUID oldUuid = UUID.fromString(oldId);
                BoundItemTracker.unbind(player.server, oldUuid);
            } catch (IllegalArgumentException ignored) {
                // Malformed id; nothing to unbind.
            }
        }
        // The old item is already unbound, so if this falls back to a radius binding, no item
        // stays bound.
        bindItem(instance, player, item);
    }

    // ---- Per-tick enforcement -----------------------------------------------

    /**
     * Per-tick enforcement: resolve the bound item's location for item
     * bindings and force the player back inside the boundary.
     */
    public static void enforce(SupernaturalRaceInstance instance, ServerPlayer player) {
        // No boundary while possessing.
        if (PossessionAPI.isPossessing(player)) {
            return;
        }
        String bindType = GhostData.getBindType(instance);
        if ("none".equals(bindType)) {
            return;
        }

        // For radius bindings the stored anchor is used as is, and it may be null.
        BlockPos anchor = GhostData.getAnchorPos(instance);
        int radius = GhostData.getBindRadius(instance);

        if ("item".equals(bindType)) {
            UUID itemUuid = GhostData.getAnchorItemUuid(instance);
            BoundItemTracker.BoundLocation loc = null;
            if (itemUuid != null) {
                // The live location is preferred, and the last known location is used when the
                // live one is null.
                loc = BoundItemTracker.findBoundLocation(player.server, itemUuid);
                if (loc == null) {
                    loc = BoundItemTracker.getLastKnownLocation(player.server, itemUuid);
                }
            }
            // The boundary follows the item's current or last known location,
            // falling back to the player's own position.
            anchor = loc != null ? loc.pos() : player.blockPosition();
            String dim = loc != null
                    ? loc.dimension().location().toString()
                    : player.level().dimension().location().toString();
            // The stored anchor is written only when the position or dimension changed, not on
            // every tick.
            if (!anchor.equals(GhostData.getAnchorPos(instance))
                    || !dim.equals(GhostData.getAnchorDim(instance))) {
                GhostData.setItemAnchor(instance, anchor, dim);
            }
        }

        // Only a radius binding with no stored position reaches this point with a null anchor.
        if (anchor == null) {
            return;
        }
        enforceRadius(instance, player, anchor, radius);
    }

    private static void enforceRadius(SupernaturalRaceInstance instance, ServerPlayer player,
            BlockPos anchor, int radius) {
        // Only enforced in the anchor's dimension.
        if (!player.level().dimension().location().toString().equals(GhostData.getAnchorDim(instance))) {
            // If the item sits in another dimension, the anchor dimension follows it and nothing
            // is enforced here.
            return;
        }
        // Distance is horizontal from the anchor block's center, so height is ignored.
        double dx = player.getX() - (anchor.getX() + 0.5);
        double dz = player.getZ() - (anchor.getZ() + 0.5);
        double distSq = dx * dx + dz * dz;
        double max = radius * (double) radius;
        // Comparing squares skips the square root while in bounds. Standing exactly on the edge
        // counts as inside.
        if (distSq <= max) {
            return; // Within bounds
        }
        double dist = Math.sqrt(distSq);
        // With radius 100, margin 3 and a distance of 110, the scale is 97/110 ≈ 0.88, landing 97
        // blocks out on the same bearing. A radius below 3 lands on the center.
        double clamped = Math.max(0.0, radius - PULL_BACK_MARGIN);
        double scale = dist <= 1.0E-6 ? 0.0 : clamped / dist;

        // Pull back to just inside the boundary, keeping the height.
        player.teleportTo(
                anchor.getX() + 0.5 + dx * scale,
                player.getY(),
                anchor.getZ() + 0.5 + dz * scale);

        // Cancel the motion and mark it for sync to the client.
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;

        long now = player.level().getGameTime();
        // A fresh attempt is one outside the re-arm guard.
        boolean fresh = now >= GhostData.getBoundaryRearmAt(instance);
        WaywardDebug.log(
                WaywardDebug.GHOST_BOUNDARY,
                "{} outside boundary: dist {} > radius {} (anchor {}), fresh={}, lock={}",
                player.getName().getString(), String.format("%.2f", dist), radius, anchor,
                fresh, GhostData.getIronLockTicks(instance));
        // Within the guard the pull-back still happens every tick, but the lock and forceOff are
        // not repeated.
        if (fresh) {
            PartialMaterializationAbility.forceOff(player);
            // The max keeps a longer existing lock and only raises a shorter one to 200.
            GhostData.setIronLockTicks(instance,
                    Math.max(GhostData.getIronLockTicks(instance), BOUNDARY_LOCK_TICKS),
                    "boundary_pull");
            // At game time 1000, the next attempt counts as fresh from 1060.
            GhostData.setBoundaryRearmAt(instance, now + REARM_GUARD_TICKS);
            // Particles only on fresh attempts, not on every pull-back tick.
            if (player.level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.SOUL,
                        player.getX(), player.getY() + 1.0, player.getZ(),
                        16, 0.6, 0.8, 0.6, 0.02);
            }
        }
    }

    /**
     * Move a ghost that is outside its boundary back onto the boundary edge,
     * along the line towards the anchor. Already inside: untouched.
     */
    public static void forceToCenter(ServerPlayer player) {
        // Does nothing if the player has no ghost instance.
        GhostUtil.getGhostInstance(player).ifPresent(instance -> {
            String bindType = GhostData.getBindType(instance);
            if ("none".equals(bindType)) {
                return;
            }
            BlockPos anchor = GhostData.getAnchorPos(instance);
            int radius = GhostData.getBindRadius(instance);
            if (anchor == null
                    || !player.level().dimension().location().toString()
                            .equals(GhostData.getAnchorDim(instance))) {
                return;
            }
            // Unlike enforceRadius, this measures from the block corner, lands exactly on the
            // radius with no margin, and sets no lock or guard.
            double dx = player.getX() - anchor.getX();
            double dz = player.getZ() - anchor.getZ();
            double distSq = dx * dx + dz * dz;
            double max = radius * (double) radius;
            if (distSq > max) {
                double dist = Math.sqrt(distSq);
                // dist is above radius here, so it is never zero. With radius 30 and a distance of
                // 40, the scale is 0.75, placing the player 30 blocks out.
                double scale = radius / dist;
                player.teleportTo(
                        anchor.getX() + dx * scale,
                        player.getY(),
                        anchor.getZ() + dz * scale);
            }
        });
    }
}
