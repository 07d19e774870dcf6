/*
 * Opens the construct list screen on the client from a list of entry tags sent by the server, at
 * most 256 of them. The codec is a plain composite over one list field. The handler runs on the
 * game thread, checks the distribution, and only then calls the CLIENT-only holder, which builds
 * the screen.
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

/** Server → client: entries that open the construct list screen. */
public record S2CConstructListPayload(List<CompoundTag> entries) implements CustomPacketPayload {
    public static final Type<S2CConstructListPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_construct_list"));

    /**
     * A list longer than 256 makes the list codec throw, so the server must trim the list before
     * sending.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CConstructListPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list(256)), S2CConstructListPayload::entries,
            S2CConstructListPayload::new);

    public static void handle(S2CConstructListPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Without this check, a server would try to load the Screen class that the Client
            // holder names.
            if (!net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) return;
            Client.open(payload.entries());
        });
    }

    // Only reached on the client; the Screen class must not load on a server.
    @net.neoforged.api.distmarker.OnlyIn(net.neoforged.api.distmarker.Dist.CLIENT)
    private static final class Client {
        /**
         * setScreen replaces whatever screen is open, so each packet reopens the list with fresh
         * entries instead of merging them.
         */
        static void open(java.util.List<CompoundTag> entries) {
            net.minecraft.client.Minecraft.getInstance()
                    .setScreen(new io.github.gartetec.waywardcraft.client.screen.ConstructListScreen(entries));
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
