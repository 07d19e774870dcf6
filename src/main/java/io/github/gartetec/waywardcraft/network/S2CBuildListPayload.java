/*
 * Sends the server's list of build descriptors, one CompoundTag each, to the client's ClientBuilds
 * store. The list codec caps the count at 64. The handler runs on the game thread and returns
 * early unless it is on a client, and only then reaches the CLIENT-only holder that names
 * ClientBuilds.
 */
package io.github.gartetec.waywardcraft.network;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the build descriptors, at most 64 of them. */
public record S2CBuildListPayload(List<CompoundTag> builds) implements CustomPacketPayload {

    public static final Type<S2CBuildListPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_build_list"));

    /**
     * list(64) makes the codec throw on a list longer than 64 entries rather than dropping the
     * extra ones, so the sender must trim the list first.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CBuildListPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list(64)), S2CBuildListPayload::builds,
                    S2CBuildListPayload::new);

    public static void handle(S2CBuildListPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // This return keeps a server from loading the Client holder and, through it,
            // ClientBuilds.
            if (!net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) return;
            Client.take(p.builds());
        });
    }

    // Safe: only reached on the client, where ClientBuilds exists.
    @net.neoforged.api.distmarker.OnlyIn(net.neoforged.api.distmarker.Dist.CLIENT)
    private static final class Client {
        /**
         * setBuilds receives the decoded list as it arrived, in the server's order.
         */
        static void take(java.util.List<net.minecraft.nbt.CompoundTag> builds) {
            io.github.gartetec.waywardcraft.client.build.ClientBuilds.setBuilds(builds);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
