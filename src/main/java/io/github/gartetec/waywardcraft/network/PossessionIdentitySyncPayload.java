/*
 * Tells a client that a possessing player now appears under another name and, optionally, another
 * UUID. The codec writes the possessor UUID, then the spoof name as a UTF-8 string, then the spoof
 * UUID behind a presence flag. handle unwraps the Optional and calls
 * ClientPossessionIdentity.apply on the client thread, in the client distribution only.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.possession.ClientPossessionIdentity;

import java.util.Optional;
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
 * Server → client: "the player {@code possessorUuid} now presents {@code spoofName}
 * / {@code spoofUuid} as their identity". Applied client-side only via
 * {@link ClientPossessionIdentity}; an absent {@code spoofUuid} is passed on as null.
 */
public record PossessionIdentitySyncPayload(UUID possessorUuid, String spoofName, Optional<UUID> spoofUuid)
        implements CustomPacketPayload {

    public static final Type<PossessionIdentitySyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "possession_identity"));

    public static final StreamCodec<FriendlyByteBuf, PossessionIdentitySyncPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, PossessionIdentitySyncPayload::possessorUuid,
            ByteBufCodecs.STRING_UTF8, PossessionIdentitySyncPayload::spoofName,
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), PossessionIdentitySyncPayload::spoofUuid,
            PossessionIdentitySyncPayload::new);

    public static void handle(PossessionIdentitySyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            // orElse(null) is where the absent case turns into null. The spoof name is always
            // passed, even when no spoof UUID comes with it.
            ClientPossessionIdentity.apply(payload.possessorUuid(), payload.spoofName(), payload.spoofUuid().orElse(null));
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
