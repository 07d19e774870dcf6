/*
 * Carries one slice of a blueprint upload, tagged with the blueprint's hash, the slice's index and
 * the total number of slices. Each slice goes to BuildControl.chunk on the main server thread for
 * the sending player. The encoder and decoder below share one field order (hash, index, total,
 * bytes), so both lambdas must change together.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.build.BuildControl;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: one chunk of a blueprint upload. */
public record C2SBlueprintChunkPayload(String hash, int index, int total, byte[] data)
        implements CustomPacketPayload {

    public static final Type<C2SBlueprintChunkPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_blueprint_chunk"));

    /**
     * The hash is capped at 64 characters on write and on read. The byte array is read with
     * BuildControl.CHUNK as its maximum length, so a sender must never put more than CHUNK bytes
     * in one slice or decoding fails.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SBlueprintChunkPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.hash(), 64);
                buf.writeVarInt(p.index());
                buf.writeVarInt(p.total());
                buf.writeByteArray(p.data());
            },
            buf -> new C2SBlueprintChunkPayload(buf.readUtf(64), buf.readVarInt(),
                    buf.readVarInt(), buf.readByteArray(BuildControl.CHUNK)));

    public static void handle(C2SBlueprintChunkPayload p, IPayloadContext context) {
        // Runs the chunk hand-off on the main server thread, not on the network thread that
        // decoded it.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer sp)
                BuildControl.chunk(sp, p.hash(), p.index(), p.total(), p.data());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
