/*
 * Tells the client to open the tattoo picker. The packet carries no data, so its arrival is the
 * whole message. handle defers to the main thread, returns on a non-client dist and then shows a
 * new TattooScreen.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.client.screen.TattooScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Open the client-side tattoo picker. */
public record S2CTattooPickPayload() implements CustomPacketPayload {

    public static final Type<S2CTattooPickPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_tattoo_pick"));

    /**
     * unit writes no bytes and decodes to this one shared instance. Encoding checks the value
     * against that instance, which every instance passes because a record with no components
     * equals any other of its type.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CTattooPickPayload> STREAM_CODEC =
            StreamCodec.unit(new S2CTattooPickPayload());

    public static void handle(S2CTattooPickPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            Client.open();
        });
    }

    @OnlyIn(Dist.CLIENT)
    private static final class Client {
        static void open() {
            Minecraft.getInstance().setScreen(new TattooScreen());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
