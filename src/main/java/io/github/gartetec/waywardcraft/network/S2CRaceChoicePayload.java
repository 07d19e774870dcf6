/*
 * Opens or closes the race-choice screen on the client from a single boolean. handle moves the
 * work to the main thread and skips non-client dists. Client.open then either shows a new
 * RaceChoiceScreen or, for false, closes the current screen only if it is that one.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.client.screen.RaceChoiceScreen;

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

/** Opens (or closes, if it is showing) the client-side race-choice screen. */
public record S2CRaceChoicePayload(boolean open) implements CustomPacketPayload {

    public static final Type<S2CRaceChoicePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "race_choice"));

    /**
     * BOOL writes the flag as one byte.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CRaceChoicePayload> STREAM_CODEC =
            StreamCodec.composite(net.minecraft.network.codec.ByteBufCodecs.BOOL, S2CRaceChoicePayload::open,
                    S2CRaceChoicePayload::new);

    public static void handle(S2CRaceChoicePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            Client.open(payload.open());
        });
    }

    @OnlyIn(Dist.CLIENT)
    private static final class Client {
        static void open(boolean open) {
            Minecraft mc = Minecraft.getInstance();
            if (open) {
                // A true packet always builds a new RaceChoiceScreen, even if one is already open,
                // so any state held by the old one is dropped.
                mc.setScreen(new RaceChoiceScreen());
            } else if (mc.screen instanceof RaceChoiceScreen) {
                // A false packet leaves any other screen in place; setting null returns to the
                // game view.
                mc.setScreen(null);
            }
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
