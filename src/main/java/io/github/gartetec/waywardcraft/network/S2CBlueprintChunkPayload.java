/*
 * Moves one piece of a blueprint download from server to client. Each payload identifies the
 * download by id and hash, gives this piece's index and the total piece count, and carries the
 * piece's bytes. handle queues the work and, in the client distribution only, passes every field
 * to ClientBuilds.downloaded through the nested Client class, which holds the client-only
 * reference. Reassembly, and any check of index against total, happen in ClientBuilds.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.client.build.ClientBuilds;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server→client chunk of a blueprint download, handed to {@link ClientBuilds}. */
public record S2CBlueprintChunkPayload(int id, String hash, int index, int total, byte[] data)
        implements CustomPacketPayload {

    public static final Type<S2CBlueprintChunkPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_blueprint_chunk"));

    /**
     * This is the largest byte array one piece may carry: 256 * 1024 = 262144 bytes. Only decode
     * enforces it, so the sender has to split data into pieces no larger than this.
     */
    public static final int CHUNK = 256 * 1024;

    public static final StreamCodec<FriendlyByteBuf, S2CBlueprintChunkPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.id());
                // The hash is capped at 64 characters on both sides, and a longer hash throws
                // during encoding.
                buf.writeUtf(p.hash(), 64);
                buf.writeVarInt(p.index());
                buf.writeVarInt(p.total());
                buf.writeByteArray(p.data());
            },
            buf -> new S2CBlueprintChunkPayload(
                    buf.readVarInt(), buf.readUtf(64), buf.readVarInt(), buf.readVarInt(),
                    buf.readByteArray(CHUNK)));

    public static void handle(S2CBlueprintChunkPayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            Client.take(p);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @OnlyIn(Dist.CLIENT)
    private static final class Client {

        static void take(S2CBlueprintChunkPayload p) {
            ClientBuilds.downloaded(p.id(), p.hash(), p.index(), p.total(), p.data());
        }
    }
}
