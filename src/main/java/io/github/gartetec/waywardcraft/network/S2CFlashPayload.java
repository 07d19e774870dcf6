/*
 * Tells the client to flash the screen for a number of ticks. The tick count is a single varint,
 * and the handler passes it to FlashOverlay.flash on the game thread.
 */
package io.github.gartetec.waywardcraft.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: flash the screen, lasting {@code ticks}. */
public record S2CFlashPayload(int ticks) implements CustomPacketPayload {

    public static final Type<S2CFlashPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_flash"));

    /**
     * A one-field composite: ticks is written and read as a varint.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CFlashPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, S2CFlashPayload::ticks,
            S2CFlashPayload::new);

    public static void handle(S2CFlashPayload payload, IPayloadContext ctx) {
        // Unlike most payloads here, this handler calls the client overlay directly, with no
        // distribution check.
        ctx.enqueueWork(() -> io.github.gartetec.waywardcraft.client.FlashOverlay.flash(payload.ticks()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
