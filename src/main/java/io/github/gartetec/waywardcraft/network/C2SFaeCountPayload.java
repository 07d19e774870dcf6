/*
 * Tells the server which fairy count key was pressed, as one integer, and passes it to
 * Fairies.press for the sending player on the main server thread.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.races.monster.Fairies;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: the fairy count key was pressed. */
public record C2SFaeCountPayload(int key) implements CustomPacketPayload {

    public static final Type<C2SFaeCountPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_fae_count"));

    /**
     * The key is written as a single VarInt, one byte for values 0 to 127.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SFaeCountPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, C2SFaeCountPayload::key, C2SFaeCountPayload::new);

    public static void handle(C2SFaeCountPayload payload, IPayloadContext context) {
        // Deferred to the game thread; a context player that is not a ServerPlayer is ignored.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer p)
                Fairies.press(p, payload.key());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
