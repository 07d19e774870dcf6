package io.github.gartetec.waywardcraft.possession;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Writes into a player's persistent data whether or not that player is online. An online player
 * is written directly; for an offline one the write is queued in world-saved data and merged into
 * {@code getPersistentData()} when the player next logs in, so readers at login (e.g.
 * DealSystem.onLoginResurrect) find the key as if it had always been there.
 */
public final class OfflinePlayerData {
    private OfflinePlayerData() {}

    /**
     * Persistent-data key of a queued return: the dimension and spot where a body's owner comes
     * back, and whether it dies there. PossessionSystem reads and removes it at login.
     */
    public static final String PENDING_RETURN_KEY = "waywardcraft:pending_return";

    /** The saved-data name; renaming it orphans writes still waiting for their player. */
    private static final String DATA_NAME = "waywardcraft_offline_player_data";

    /**
     * Queue {@code target}'s return to {@code x, y, z} in {@code dim}; with {@code die} set it is
     * killed once it has landed there. Applied at the target's next login.
     */
    public static void setReturn(ServerPlayer via, UUID target, ResourceKey<Level> dim,
            double x, double y, double z, boolean die) {
        CompoundTag record = new CompoundTag();
        record.putString("dim", dim.location().toString());
        record.putDouble("x", x);
        record.putDouble("y", y);
        record.putDouble("z", z);
        record.putBoolean("die", die);
        putPersistent(via, target, PENDING_RETURN_KEY, record);
    }

    /**
     * Put {@code value} under {@code key} in {@code target}'s persistent data: now if the target is
     * online, otherwise at its next login. A later write to the same key replaces an earlier one.
     */
    public static void putPersistent(ServerPlayer via, UUID target, String key, CompoundTag value) {
        MinecraftServer server = via.server;
        ServerPlayer online = server.getPlayerList().getPlayer(target);
        if (online != null) {
            online.getPersistentData().put(key, value.copy());
            return;
        }
        PendingWrites pending = PendingWrites.get(server);
        // One compound per player holds every key still waiting for that player.
        pending.byPlayer.computeIfAbsent(target, id -> new CompoundTag()).put(key, value.copy());
        pending.setDirty();
    }

    /**
     * Merge the writes queued for {@code player} into its persistent data and forget them. Runs at
     * login, ahead of every other login handler, so they all see the merged keys.
     */
    static void applyPending(ServerPlayer player) {
        PendingWrites pending = PendingWrites.get(player.server);
        CompoundTag queued = pending.byPlayer.remove(player.getUUID());
        if (queued == null) return;
        // Queued keys overwrite what the player already held under the same key.
        CompoundTag data = player.getPersistentData();
        for (String key : queued.getAllKeys()) {
            data.put(key, queued.get(key).copy());
        }
        pending.setDirty();
    }

    /** The queued writes, keyed by player UUID, kept with the overworld's saved data. */
    private static final class PendingWrites extends SavedData {
        private final Map<UUID, CompoundTag> byPlayer = new HashMap<>();

        static PendingWrites get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(PendingWrites::new, PendingWrites::load), DATA_NAME);
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            byPlayer.forEach((id, keys) -> tag.put(id.toString(), keys.copy()));
            return tag;
        }

        static PendingWrites load(CompoundTag tag, HolderLookup.Provider registries) {
            PendingWrites data = new PendingWrites();
            for (String id : tag.getAllKeys()) {
                // An entry whose name is not a UUID cannot belong to any player and is dropped.
                try {
                    data.byPlayer.put(UUID.fromString(id), tag.getCompound(id).copy());
                } catch (IllegalArgumentException ignored) {
                }
            }
            return data;
        }
    }
}
