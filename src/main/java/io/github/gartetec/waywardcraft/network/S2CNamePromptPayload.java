/*
 * Opens the name choice screen on the client with two strings from the server, a species and a
 * birth value. Both use the default STRING_UTF8 codec. The handler runs on the game thread and
 * returns unless it is on a client, then reaches the CLIENT-only holder that builds the screen.
 */
package io.github.gartetec.waywardcraft.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: opens the name choice screen. */
public record S2CNamePromptPayload(String species, String born) implements CustomPacketPayload {

    public static final Type<S2CNamePromptPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "name_prompt"));

    /**
     * STRING_UTF8 uses the buffer's default maximum length, unlike the explicit small caps in the
     * other payloads.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CNamePromptPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, S2CNamePromptPayload::species,
                    ByteBufCodecs.STRING_UTF8, S2CNamePromptPayload::born,
                    S2CNamePromptPayload::new);

    public static void handle(S2CNamePromptPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // This return keeps a server from loading the Client holder and the screen class it
            // names.
            if (!net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) return;
            Client.open(payload);
        });
    }

    // Safe: only reached on the client.
    @net.neoforged.api.distmarker.OnlyIn(net.neoforged.api.distmarker.Dist.CLIENT)
    private static final class Client {
        /**
         * setScreen replaces any open screen with the name choice screen.
         */
        static void open(S2CNamePromptPayload payload) {
            net.minecraft.client.Minecraft.getInstance().setScreen(new io.github.gartetec.waywardcraft.client.screen
                    .NameChoiceScreen(payload.species(), payload.born()));
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
