package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.WaywardCraft;
import io.github.gartetec.waywardcraft.advancement.WaywardAdvancements;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.combat.LimbEffects;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Performs entering the ghost state: flip the race, bind it, drop the held
 * loot, place the remains ({@link RemainsHelper}) and clear death state.
 * Also keeps the pending-ghost flag ({@link #markPendingGhost} /
 * {@link #consumePendingGhost}).
 */
public final class GhostConversion {
    /** Set while a ghost-enter is pending (see {@link #markPendingGhost}). */
    public static final String PENDING_GHOST_KEY = "waywardcraft:pending_ghost";
    /**
     * The id that ties one death to its remains. deathIdAtDeath mints it during the death pass and
     * convertToGhost reuses it, so both sides share one value.
     */
    public static final String DEATH_ID_KEY = "waywardcraft:death_id";
    /** Stamped death location, consumed by convertToGhost to place the
     * remains, then cleared. */
    public static final String DEATH_X = "waywardcraft:death_x";
    public static final String DEATH_Y = "waywardcraft:death_y";
    public static final String DEATH_Z = "waywardcraft:death_z";
    public static final String DEATH_DIM = "waywardcraft:death_dim";
    /** Marks a death_id minted during the current death pass. See
     * {@link #deathIdAtDeath}. */
    public static final String DEATH_FRESH_KEY = "waywardcraft:death_id_fresh";
    /** Game tick of that pass, so the marker cannot outlive one death. */
    public static final String DEATH_TICK_KEY = "waywardcraft:death_id_tick";

    private GhostConversion() {
    }

    /**
     * Converts this player into a ghost. Returns false if the player already
     * is one or the race change failed. Held items are bound, dropped and
     * cleared, remains are placed at the death spot, and energy is refilled.
     */
    public static boolean convertToGhost(ServerPlayer player) {
        if (GhostUtil.isGhost(player)) return false;
        if (GhostUtil.isGhost(player)) return true;
        WaywardAdvancements.award(player, "become_ghost");

        boolean success;
        try {
            success = RaceAPI.getRaceFrom(player).setRace(WaywardRaces.GHOST.get(), false);
        } catch (Exception e) {
            WaywardCraft.LOG.error("Failed to set ghost race", e);
            return false;
        }
        if (!success) return false;

        // May be empty. The default bind is then skipped, but the loot is still dropped and the
        // remains still placed.
        Optional<SupernaturalRaceInstance> instance = GhostUtil.getGhostInstance(player);

        try {
            CompoundTag pd = player.getPersistentData();
            // reuse the id minted in this death pass if marked fresh,
            // otherwise mint a new one
            String deathId = (pd.getBoolean(DEATH_FRESH_KEY) && !pd.getString(DEATH_ID_KEY).isEmpty())
                    ? pd.getString(DEATH_ID_KEY) : UUID.randomUUID().toString();
            // Stored so anything reading the id later sees the same value the remains were placed
            // with.
            pd.putString(DEATH_ID_KEY, deathId);
            // Dropping the fresh marker means a later death pass mints a new id instead of reusing
            // this one.
            pd.remove(DEATH_FRESH_KEY);
            // remains at the stamped death spot, or at the player's own
            // position if no death location was stamped
            BlockPos deathPos = readDeathLocation(player);
            // jump the player to the death spot, where the binding is centred and the held items drop
            if (deathPos != null) player.teleportTo(deathPos.getX() + 0.5, deathPos.getY(), deathPos.getZ() + 0.5);
            // materialize held items FIRST, before binding and dropping
            List<ItemStack> held = DeathLootHelper.materializeHeld(player);
            // default bind to whatever the player holds
            instance.ifPresent(g -> GhostBinding.bindOnDeath(g, player, held));

            // The order matters. The held list was taken before binding, the stacks are dropped
            // from that list, and only then are the hands cleared. Clearing first would leave
            // nothing to drop.
            DeathLootHelper.dropStacks(player, held);
            DeathLootHelper.clearHeld(player);

            if (deathPos != null) {
                // If the stamped dimension isn't loaded, no remains are placed for this death.
                ServerLevel deathLevel = deathLevel(player);
                if (deathLevel != null) RemainsHelper.place(player, deathLevel, deathPos, deathId);
            } else {
                RemainsHelper.place(player, player.serverLevel(), player.blockPosition(), deathId);
            }
            // Runs only if nothing above threw. Otherwise the stamp stays for the next reader.
            clearDeathLocation(player);
        } catch (Exception e) {
            WaywardCraft.LOG.error("WaywardCraft error during ghost conversion", e);
        }

        // Runs even when the conversion block above threw. The body-part health is dropped, then
        // resynced and the limb effects recomputed.
        if (player.hasData(BodyParts.HEALTH))
            player.removeData(BodyParts.HEALTH);
        BodyParts.resync(player);
        LimbEffects.onLimbsChanged(player);
        // the ghost begins at full energy
        var energy = EnergyAPI.getEnergyFrom(player);
        // With no energy attachment the refill is skipped.
        if (energy != null) energy.setEnergy(EnergyAPI.getMaxEnergy(player));

        return true;
    }

    /** The death location stamped at death, or null if not yet stamped. */
    public static BlockPos readDeathLocation(ServerPlayer player) {
        CompoundTag d = player.getPersistentData();
        // Only X decides whether a location was stamped. Missing Y or Z read back as 0.
        if (!d.contains(DEATH_X)) return null;
        return new BlockPos(d.getInt(DEATH_X), d.getInt(DEATH_Y), d.getInt(DEATH_Z));
    }

    /** The level of the stamped death dimension, falling back to the
     * player's current level if none was stamped; null if that level isn't
     * loaded. */
    public static ServerLevel deathLevel(ServerPlayer player) {
        CompoundTag d = player.getPersistentData();
        String dim = d.getString(DEATH_DIM);
        if (dim.isEmpty()) return player.serverLevel();
        return player.server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dim)));
    }

    /** Clear the stamped death location. */
    public static void clearDeathLocation(ServerPlayer player) {
        CompoundTag d = player.getPersistentData();
        // The dimension is cleared too, so deathLevel falls back to the player's current level
        // afterwards.
        d.remove(DEATH_X);
        d.remove(DEATH_Y);
        d.remove(DEATH_Z);
        d.remove(DEATH_DIM);
    }

    /**
     * The death_id to use for a death completed at this point. Returns the
     * stored id only when it was marked fresh and stamped this same game
     * tick; otherwise mints {@code prefix} plus a random UUID, marks it fresh
     * and stamps the current tick.
     */
    public static String deathIdAtDeath(ServerPlayer player, String prefix) {
        CompoundTag d = player.getPersistentData();
        long now = player.level().getGameTime();
        // All three conditions must hold. An id minted at tick 1200 is returned again by a second
        // call at tick 1200. At tick 1201 a new one is minted, even if the fresh marker was never
        // cleared.
        if (d.getBoolean(DEATH_FRESH_KEY) && d.getLong(DEATH_TICK_KEY) == now
                && !d.getString(DEATH_ID_KEY).isEmpty()) {
            return d.getString(DEATH_ID_KEY);
        }
        // The prefix is joined with no separator. convertToGhost's own fallback mints a bare UUID
        // with no prefix.
        String id = prefix + UUID.randomUUID();
        d.putString(DEATH_ID_KEY, id);
        d.putBoolean(DEATH_FRESH_KEY, true);
        d.putLong(DEATH_TICK_KEY, now);
        return id;
    }

    /**
     * End the current death pass by clearing the fresh marker. The death_id
     * itself is kept.
     */
    public static void deathDone(ServerPlayer player) {
        // Only the marker goes. The tick stays, but without the marker it no longer matches.
        player.getPersistentData().remove(DEATH_FRESH_KEY);
    }

    /** Replace the death_id with a new random one. */
    public static void rerollDeathId(ServerPlayer player) {
        // The fresh marker and tick are left as they are.
        player.getPersistentData().putString(DEATH_ID_KEY, UUID.randomUUID().toString());
    }

    /**
     * Bind (or re-bind) the ghost to the main-hand item. Returns false if the
     * hand is empty or the player isn't a ghost.
     */
    public static boolean forceItemBind(ServerPlayer player) {
        // An empty hand is rejected before the race is checked.
        if (player.getMainHandItem().isEmpty()) return false;
        if (!GhostUtil.isGhost(player)) return false;
        Optional<SupernaturalRaceInstance> instance = GhostUtil.getGhostInstance(player);
        // Returns true even when no ghost instance is found.
        instance.ifPresent(g -> GhostBinding.forceItemBind(g, player, player.getMainHandItem()));
        return true;
    }

    /**
     * Give a ghost a radius boundary around the given spot in its current
     * dimension. Returns false if the player isn't a ghost.
     */
    public static boolean forceRadiusBind(ServerPlayer player, BlockPos center, int radius) {
        if (!GhostUtil.isGhost(player)) return false;
        Optional<SupernaturalRaceInstance> instance = GhostUtil.getGhostInstance(player);
        // The anchor dimension is the player's current one, not taken from the center.
        instance.ifPresent(g -> GhostData.setRadiusBinding(g, radius, center,
                player.level().dimension().location().toString()));
        return true;
    }

    /**
     * Convert to a FREE ghost (binding cleared) without dropping loot or
     * placing remains. Returns true if applied or already a ghost.
     */
    public static boolean convertToFreeGhost(ServerPlayer player) {
        // An existing ghost keeps whatever binding it has.
        if (GhostUtil.isGhost(player)) return true;
        try {
            if (!RaceAPI.getRaceFrom(player).setRace(WaywardRaces.GHOST.get(), false)) return false;
        } catch (Exception e) {
            WaywardCraft.LOG.error("Failed to set ghost race", e);
            return false;
        }
        // Unlike convertToGhost, no death id, loot, remains or energy are touched.
        GhostUtil.getGhostInstance(player).ifPresent(GhostData::clearBinding);
        return true;
    }


    /** Mark this player for a pending ghost-enter. Always returns true. */
    public static boolean markPendingGhost(ServerPlayer player) {
        player.getPersistentData().putBoolean(PENDING_GHOST_KEY, true);
        return true;
    }

    /** Consume the pending flag. Returns true if it was set. */
    public static boolean consumePendingGhost(ServerPlayer player) {
        if (player.getPersistentData().getBoolean(PENDING_GHOST_KEY)) {
            // One-shot. A second call returns false until the flag is marked again.
            player.getPersistentData().remove(PENDING_GHOST_KEY);
            return true;
        }
        return false;
    }
}
