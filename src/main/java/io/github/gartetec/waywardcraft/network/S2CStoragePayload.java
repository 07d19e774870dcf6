/*
 * Delivers a named block of NBT from server to client, where StorageScreens.receive takes both the
 * kind and the tag. The codec writes the kind as a length-capped string followed by the compound
 * tag. handle defers to the main thread and drops the payload on a non-client dist before the
 * nested Client class forwards it.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.client.storage.StorageScreens;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: storage data named by {@code kind}, with {@code data} as its NBT,
 * handed to {@link StorageScreens} on the client.
 */
public record S2CStoragePayload(String kind, net.minecraft.nbt.CompoundTag data) implements CustomPacketPayload {

    public static final Type<S2CStoragePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "s2c_storage"));

    /**
     * stringUtf8(16) caps kind at 16 characters, so a longer kind fails on encode rather than
     * being cut short.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CStoragePayload> STREAM_CODEC = StreamCodec.composite(
            net.minecraft.network.codec.ByteBufCodecs.stringUtf8(16), S2CStoragePayload::kind,
            net.minecraft.network.codec.ByteBufCodecs.TRUSTED_COMPOUND_TAG, S2CStoragePayload::data,
            S2CStoragePayload::new);

    public static void handle(S2CStoragePayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            Client.take(p);
        });
    }

    @OnlyIn(Dist.CLIENT)
    private static final class Client {
        static void take(S2CStoragePayload p) {
            // Runs on the main thread because handle queued it there.
            io.github.gartetec.waywardcraft.client.storage.StorageScreens.receive(p.kind(), p.data());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
