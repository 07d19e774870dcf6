// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.network.S2CSyncDataPayload: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: one core store (kind) of one entity, as NBT. */
public record S2CSyncDataPayload(int entityId, String kind, CompoundTag data) implements CustomPacketPayload {
    public static final Type<S2CSyncDataPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("supernaturalcore", "sync_data"));

    public static final StreamCodec<FriendlyByteBuf, S2CSyncDataPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, S2CSyncDataPayload::entityId,
            ByteBufCodecs.STRING_UTF8, S2CSyncDataPayload::kind,
            ByteBufCodecs.COMPOUND_TAG, S2CSyncDataPayload::data,
            S2CSyncDataPayload::new);

    public static void handle(S2CSyncDataPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientNetwork.applySync(payload, context.player()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
