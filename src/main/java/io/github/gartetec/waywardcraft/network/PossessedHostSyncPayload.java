/*
 * Records on the client that one player's body hosts a soul of a given type. The codec writes the
 * host UUID with UUIDUtil's codec, followed by the soul type as a UTF-8 string. On the client
 * thread, and in the client distribution only, handle stores the pair in ClientPossessedHosts. The
 * soul type string is passed through unchanged, so its format is set by the sender and
 * ClientPossessedHosts.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.possession.ClientPossessedHosts;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: "the player {@code hostUuid} is possessed by a soul of
 * {@code soulType}". {@code handle} applies it on the client only.
 */
public record PossessedHostSyncPayload(UUID hostUuid, String soulType) implements CustomPacketPayload {

    public static final Type<PossessedHostSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "possessed_host"));

    public static final StreamCodec<FriendlyByteBuf, PossessedHostSyncPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, PossessedHostSyncPayload::hostUuid,
            ByteBufCodecs.STRING_UTF8, PossessedHostSyncPayload::soulType,
            PossessedHostSyncPayload::new);

    public static void handle(PossessedHostSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Outside the client distribution the update is discarded, because
            // ClientPossessedHosts holds client-side state.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            ClientPossessedHosts.set(payload.hostUuid(), payload.soulType());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
