/*
 * Forwards a named storage action, with an NBT compound as its argument, from client to server.
 * handle runs RelayControl.act on the main thread for the sending server player. The action names
 * and the layout of the data are interpreted entirely by RelayControl; this record only frames
 * them for transport.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.storage.RelayControl;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server storage action, handed to {@link RelayControl}. */
public record C2SStoragePayload(String action, CompoundTag data) implements CustomPacketPayload {

    public static final Type<C2SStoragePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_storage"));

    /**
     * The action string is capped at 32 characters. A longer name makes encoding or decoding
     * throw; it is not truncated.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SStoragePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(32), C2SStoragePayload::action,
            ByteBufCodecs.COMPOUND_TAG, C2SStoragePayload::data,
            C2SStoragePayload::new);

    public static void handle(C2SStoragePayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            // If the context player is not a ServerPlayer, the action is skipped entirely and
            // RelayControl is never called.
            if (context.player() instanceof ServerPlayer sp) {
                RelayControl.act(sp, p.action(), p.data());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
