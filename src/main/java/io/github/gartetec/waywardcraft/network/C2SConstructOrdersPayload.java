/*
 * Sends orders for a construct as an NBT compound, keyed by the construct's UUID.
 * ConstructControl.setOrders gets the UUID and the raw tag on the main server thread; unlike the
 * build placement payload, the tag is not parsed into a typed object here.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.construct.ConstructControl;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: new orders for a construct. */
public record C2SConstructOrdersPayload(UUID id, CompoundTag orders) implements CustomPacketPayload {

    public static final Type<C2SConstructOrdersPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_construct_orders"));

    /**
     * The UUID is written first, then the compound tag; the decoder reads them in the same order
     * to rebuild the record.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SConstructOrdersPayload> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, C2SConstructOrdersPayload::id,
                    ByteBufCodecs.COMPOUND_TAG, C2SConstructOrdersPayload::orders,
                    C2SConstructOrdersPayload::new);

    public static void handle(C2SConstructOrdersPayload payload, IPayloadContext context) {
        // Deferred to the game thread so the orders are applied there and not on the network
        // thread.
        context.enqueueWork(() -> {
            // A context player that is not a ServerPlayer causes nothing to happen.
            if (context.player() instanceof ServerPlayer p)
                ConstructControl.setOrders(p, payload.id(), payload.orders());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
