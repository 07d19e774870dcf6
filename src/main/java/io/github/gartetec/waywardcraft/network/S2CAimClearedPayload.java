/*
 * Tells the client to drop the aim target it had chosen on its HUD. The payload has no fields, so
 * only its type id travels. handle calls AimHud.clearChosen on the client thread, in the client
 * distribution only.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.client.AimHud;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: clears the aim target chosen on the client HUD.
 */
public record S2CAimClearedPayload() implements CustomPacketPayload {

    public static final Type<S2CAimClearedPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_aim_cleared"));

    /**
     * The unit codec writes no bytes and decodes to this one shared instance. Encoding accepts any
     * instance, because every empty record equals this one.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CAimClearedPayload> STREAM_CODEC =
            StreamCodec.unit(new S2CAimClearedPayload());

    public static void handle(S2CAimClearedPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On any other distribution the queued task does nothing, so AimHud is touched only in
            // the client distribution.
            if (FMLEnvironment.dist == Dist.CLIENT) AimHud.clearChosen();
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
