/*
 * Updates the client's fae-count HUD with three integers: counted, required and key. Each travels
 * as a varint through a composite codec. The handler runs on the game thread and calls
 * FaeCountHud.set only when the distribution is a client.
 */
package io.github.gartetec.waywardcraft.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the fae-count HUD's state.  Fields: counted,
 * required, key.
 */
public record S2CFaeCountPayload(int counted, int required, int key) implements CustomPacketPayload {

    public static final Type<S2CFaeCountPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_fae_count"));

    /**
     * Varints suit small non-negative values. A negative value still round-trips but takes five
     * bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CFaeCountPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, S2CFaeCountPayload::counted,
                    ByteBufCodecs.VAR_INT, S2CFaeCountPayload::required,
                    ByteBufCodecs.VAR_INT, S2CFaeCountPayload::key,
                    S2CFaeCountPayload::new);

    public static void handle(S2CFaeCountPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // On a server this returns before FaeCountHud, a client class, is referenced.
            if (!net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) return;
            io.github.gartetec.waywardcraft.client.FaeCountHud.set(
                    payload.counted(), payload.required(), payload.key());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
