/*
 * Tells the client to open LimbScreen for one target id, sent as a single VarInt. handle defers to
 * the main thread, returns early on a non-client dist and then opens the screen through the
 * client-only nested class.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.client.screen.LimbScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Opens the client-side limb screen for {@code targetId}. */
public record S2COpenLimbScreenPayload(int targetId) implements CustomPacketPayload {

    public static final Type<S2COpenLimbScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_open_limbs"));

    /**
     * VAR_INT packs seven bits per byte, so an id of 100 takes one byte and 300 takes two.
     */
    public static final StreamCodec<FriendlyByteBuf, S2COpenLimbScreenPayload> STREAM_CODEC =
            StreamCodec.composite(net.minecraft.network.codec.ByteBufCodecs.VAR_INT, S2COpenLimbScreenPayload::targetId,
                    S2COpenLimbScreenPayload::new);

    public static void handle(S2COpenLimbScreenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            Client.open(payload.targetId());
        });
    }

    @OnlyIn(Dist.CLIENT)
    private static final class Client {
        static void open(int targetId) {
            // setScreen replaces whatever screen is showing, so a second packet opens a fresh
            // LimbScreen for the new target.
            Minecraft.getInstance().setScreen(new LimbScreen(targetId));
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
