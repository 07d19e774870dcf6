/*
 * Carries every deal-screen interaction in one shape: an action code, a session number, an integer
 * argument and a string parameter. The whole record goes to DealSystem.onClient on the main server
 * thread, so arg and param take their meaning from the action code.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.deal.DealSystem;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: any interaction in the deal screen. */
public record C2SDealPayload(int action, int session, int arg, String param) implements CustomPacketPayload {

    /**
     * Action codes for the action field. Only the number is sent, so client and server must agree
     * on each value.
     */
    public static final int ADD = 0, REMOVE = 1, MINUTES = 2, SEAL = 3, UNSEAL = 4, CLOSE = 5;

    public static final Type<C2SDealPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_deal"));

    /**
     * Written and read in one order: action, session, arg, then param of at most 64 characters.
     * For example, a SEAL on session 7 with arg 0 writes the VarInts 3, 7 and 0, one byte each
     * because all are below 128, then the string.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SDealPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.action());
                buf.writeVarInt(p.session());
                buf.writeVarInt(p.arg());
                buf.writeUtf(p.param(), 64);
            },
            buf -> new C2SDealPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readUtf(64)));

    public static void handle(C2SDealPayload payload, IPayloadContext context) {
        // Work is queued for the game thread; the whole payload, not single fields, is passed on.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player)
                DealSystem.onClient(player, payload);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
