/*
 * Pushes a construct's current orders (NBT), status line and name to the client. The handler hands
 * them, on the game thread, to ConstructPanel.updateOpen. The codec is a fixed composite of the
 * UUID, the orders tag, the status (at most 256 characters) and the name (at most 128). The
 * handler returns early unless it is on a client, so the CLIENT-only holder that names
 * ConstructPanel is never loaded on a server.
 */
package io.github.gartetec.waywardcraft.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: a construct's orders, status line and name for the open panel. */
public record S2CConstructUpdatePayload(java.util.UUID id, CompoundTag orders, String status, String name)
        implements CustomPacketPayload {
    public static final Type<S2CConstructUpdatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_construct_update"));

    /**
     * A status over 256 characters or a name over 128 makes the string codecs throw, so the server
     * must shorten them before sending.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CConstructUpdatePayload> STREAM_CODEC = StreamCodec.composite(
            net.minecraft.core.UUIDUtil.STREAM_CODEC, S2CConstructUpdatePayload::id,
            ByteBufCodecs.COMPOUND_TAG, S2CConstructUpdatePayload::orders,
            ByteBufCodecs.stringUtf8(256), S2CConstructUpdatePayload::status,
            ByteBufCodecs.stringUtf8(128), S2CConstructUpdatePayload::name,
            S2CConstructUpdatePayload::new);

    public static void handle(S2CConstructUpdatePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // This keeps a server from loading ConstructPanel through the Client holder.
            if (!net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) return;
            Client.update(payload);
        });
    }

    // Only reached on the client; ConstructPanel must not load on a server.
    @net.neoforged.api.distmarker.OnlyIn(net.neoforged.api.distmarker.Dist.CLIENT)
    private static final class Client {
        /**
         * The UUID is passed along with the data so that updateOpen can match it against whatever
         * panel is open.
         */
        static void update(S2CConstructUpdatePayload p) {
            io.github.gartetec.waywardcraft.client.screen.ConstructPanel.updateOpen(
                    p.id(), p.orders(), p.status(), p.name());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
