// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.network.ClientNetwork: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.network;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.attachment.EntityData;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-only helpers: sending to the server and applying the core's syncs. */
public final class ClientNetwork {
    private ClientNetwork() {}

    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /** Puts a synced store onto the client copy of the entity, found in the receiving player's level. */
    static void applySync(S2CSyncDataPayload payload, Player receiver) {
        Level level = receiver == null ? null : receiver.level();
        if (level == null) return;
        Entity entity = level.getEntity(payload.entityId());
        // Only a client-side copy takes the data; a server entity is its own source.
        if (!(entity instanceof LivingEntity living) || !living.level().isClientSide()) return;
        EntityData data = CoreAttachments.byKind(living, payload.kind(), true);
        if (data != null) data.loadSynced(payload.data());
    }
}
