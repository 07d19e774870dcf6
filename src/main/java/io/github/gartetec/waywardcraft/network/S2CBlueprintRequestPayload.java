/*
 * Asks the client to upload the blueprint source that matches a hash sent by the server. The hash
 * is the only field and travels as a UTF-8 string. The handler defers its work to the game thread
 * with enqueueWork, then checks that it is running on a client before it touches the nested Client
 * holder. That holder is the one place ClientBuilds is referenced, so a server never has to
 * resolve that class.
 */
package io.github.gartetec.waywardcraft.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server asks the client to send one Blueprint's source (by hash). */
public record S2CBlueprintRequestPayload(String hash) implements CustomPacketPayload {

    public static final Type<S2CBlueprintRequestPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_blueprint_request"));

    /**
     * The stringUtf8(64) codec rejects a hash longer than 64 characters when encoding or decoding,
     * so the hash format must stay within that length.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CBlueprintRequestPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(64), S2CBlueprintRequestPayload::hash,
                    S2CBlueprintRequestPayload::new);

    public static void handle(S2CBlueprintRequestPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // On a dedicated server this returns before Client is reached, so the CLIENT-only
            // holder class is never loaded there.
            if (!net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) return;
            Client.send(p.hash());
        });
    }

    // Safe: only reached on the client, where ClientBuilds exists.
    @net.neoforged.api.distmarker.OnlyIn(net.neoforged.api.distmarker.Dist.CLIENT)
    private static final class Client {
        /**
         * This hands the hash straight to ClientBuilds.upload, which decides what source to send
         * back.
         */
        static void send(String hash) {
            io.github.gartetec.waywardcraft.client.build.ClientBuilds.upload(hash);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
