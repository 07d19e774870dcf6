// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.network.CoreSync: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.attachment.EntityData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends the core's stores to clients: the race and abilities to the owner and every player
 * tracking it, the rest to the owner only. Marked stores go out at the end of the server tick;
 * changes nobody marked (tags edited in place, regeneration) are caught by a periodic compare.
 */
public final class CoreSync {
    private CoreSync() {}

    private static final Set<EntityData> DIRTY = Collections.newSetFromMap(new IdentityHashMap<>());

    public static synchronized void queue(EntityData data) {
        if (data.owner() != null && !data.owner().level().isClientSide()) DIRTY.add(data);
    }

    /** Sends every store marked since the last flush. */
    public static void flush() {
        List<EntityData> list;
        synchronized (CoreSync.class) {
            if (DIRTY.isEmpty()) return;
            list = new ArrayList<>(DIRTY);
            DIRTY.clear();
        }
        for (EntityData data : list) send(data);
    }

    /** Sends the store to whoever should see it, if the owner is in a server level. */
    public static void send(EntityData data) {
        LivingEntity owner = data.owner();
        if (owner == null || owner.level().isClientSide() || data.syncTo() == EntityData.SyncTo.NONE) return;
        CompoundTag tag = data.save();
        data.setLastSent(tag);
        S2CSyncDataPayload payload = new S2CSyncDataPayload(owner.getId(), data.kind(), tag);
        if (data.syncTo() == EntityData.SyncTo.TRACKERS) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner, payload);
        } else if (owner instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** Sends the entity's existing stores to one player: all of them to the owner, the shared ones to a viewer. */
    public static void sendAllTo(LivingEntity entity, ServerPlayer viewer) {
        for (String kind : CoreAttachments.BY_KIND.keySet()) {
            EntityData data = CoreAttachments.byKind(entity, kind, false);
            if (data == null || data.syncTo() == EntityData.SyncTo.NONE) continue;
            if (entity != viewer && data.syncTo() != EntityData.SyncTo.TRACKERS) continue;
            PacketDistributor.sendToPlayer(viewer, new S2CSyncDataPayload(entity.getId(), kind, data.save()));
        }
    }

    /** Sends the stores whose content differs from what was last sent. */
    public static void sendChanged(LivingEntity entity) {
        for (String kind : CoreAttachments.BY_KIND.keySet()) {
            EntityData data = CoreAttachments.byKind(entity, kind, false);
            if (data == null || data.syncTo() == EntityData.SyncTo.NONE) continue;
            if (!data.save().equals(data.lastSent())) send(data);
        }
    }
}
