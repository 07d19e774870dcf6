/*
 * Carries one flesh-body edit from client to server. The client builds it through of with any
 * number of floats, and the codec fixes the float block at exactly six on the wire. handle then
 * queues a call to FleshEditing.handle for the sending server player. The action and index
 * integers pass through without any check here, so their meaning and ranges are defined by
 * FleshEditing.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.flesh.FleshEditing;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server flesh-body editor edit (action as in {@link io.github.gartetec.waywardcraft.flesh.FleshEditing}). */
public record C2SFleshEditPayload(BlockPos master, int action, int index, float[] values)
        implements CustomPacketPayload {

    public static final Type<C2SFleshEditPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_flesh_edit"));

    // Always six floats on the wire; missing values are written as 0 and non-finite reads become 0.
    public static final StreamCodec<FriendlyByteBuf, C2SFleshEditPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.master);
                buf.writeVarInt(p.action);
                buf.writeVarInt(p.index);
                // Extra values past six are dropped and missing ones are padded. For example,
                // of(pos, a, i, 1f, 2f) sends 1, 2, 0, 0, 0, 0.
                for (int i = 0; i < 6; i++) {
                    buf.writeFloat(i < p.values.length ? p.values[i] : 0f);
                }
            },
            buf -> {
                BlockPos master = buf.readBlockPos();
                int action = buf.readVarInt();
                int index = buf.readVarInt();
                // The decoded array always has length six, whatever the sender held, so the server
                // side can index 0 to 5 without a length check.
                float[] v = new float[6];
                for (int i = 0; i < 6; i++) {
                    v[i] = buf.readFloat();
                    if (!Float.isFinite(v[i])) v[i] = 0f;
                }
                return new C2SFleshEditPayload(master, action, index, v);
            }
    );

    /**
     * This is a varargs factory. The record keeps the array reference as given, so values may have
     * any length until encoding pads or trims it.
     */
    public static C2SFleshEditPayload of(BlockPos master, int action, int index, float... values) {
        return new C2SFleshEditPayload(master, action, index, values);
    }

    public static void handle(C2SFleshEditPayload payload, IPayloadContext context) {
        // enqueueWork runs the edit on the main server thread rather than the network thread. A
        // context player that is not a ServerPlayer skips the edit.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer p) {
                FleshEditing.handle(p, payload.master(), payload.action(), payload.index(), payload.values());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
