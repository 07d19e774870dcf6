/*
 * Asks the client to open FleshEditorScreen for one block position. The position travels through
 * BlockPos.STREAM_CODEC. handle defers to the main thread, stops on a non-client dist, and only
 * then goes through Client.open, which swaps the current screen for a new editor.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.client.screen.FleshEditorScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Open the flesh editor screen for the block at {@code master}.
 */
public record S2COpenFleshEditorPayload(BlockPos master) implements CustomPacketPayload {

    public static final Type<S2COpenFleshEditorPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_open_flesh_editor"));

    public static final StreamCodec<FriendlyByteBuf, S2COpenFleshEditorPayload> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, S2COpenFleshEditorPayload::master, S2COpenFleshEditorPayload::new);

    public static void handle(S2COpenFleshEditorPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The screen class is only available on the physical client.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            Client.open(payload.master());
        });
    }

    /**
     * Keeping the Minecraft and screen references in this nested class means the JVM only loads
     * them when open is first called. That happens after the dist check in handle has passed.
     */
    @OnlyIn(Dist.CLIENT)
    private static final class Client {
        static void open(BlockPos master) {
            Minecraft.getInstance().setScreen(new FleshEditorScreen(master));
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
