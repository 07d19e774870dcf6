/*
 * Sends an action name plus one string argument for a construct, identified by its UUID, to
 * ConstructControl.act on the main server thread for the sending player.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.construct.ConstructControl;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: an action with an argument on a construct. */
public record C2SConstructActionPayload(UUID id, String action, String arg)
        implements CustomPacketPayload {

    /**
     * The channel id must match on client and server registration for this payload to be routed
     * here.
     */
    public static final Type<C2SConstructActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_construct_action"));

    /**
     * The UUID comes first, then the action of at most 32 characters and the argument of at most
     * 64. A longer string fails encoding on the client instead of being cut short.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SConstructActionPayload> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, C2SConstructActionPayload::id,
                    ByteBufCodecs.stringUtf8(32), C2SConstructActionPayload::action,
                    ByteBufCodecs.stringUtf8(64), C2SConstructActionPayload::arg,
                    C2SConstructActionPayload::new);

    public static void handle(C2SConstructActionPayload payload, IPayloadContext context) {
        // Queued for the game thread; only a ServerPlayer context player reaches ConstructControl.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer p)
                ConstructControl.act(p, payload.id(), payload.action(), payload.arg());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
