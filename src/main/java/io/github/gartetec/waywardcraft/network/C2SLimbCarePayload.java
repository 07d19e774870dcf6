/*
 * Sends a client's request to treat one body part of an entity, which is named by its entity id.
 * Both ints travel as VarInts. On the main thread, handle turns the part ordinal into a BodyPart
 * before calling LimbCare.apply with the sending player. The target id is not resolved here;
 * LimbCare receives it as a raw int.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbCare;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: apply {@link LimbCare} to the given body part of the target
 * entity. Unknown body part ordinals are ignored.
 */
public record C2SLimbCarePayload(int targetId, int part) implements CustomPacketPayload {

    public static final Type<C2SLimbCarePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_limb_care"));

    /**
     * Both fields are VarInts, so small ids and ordinals take one byte each. Negative values still
     * encode but cost five bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SLimbCarePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, C2SLimbCarePayload::targetId,
            ByteBufCodecs.VAR_INT, C2SLimbCarePayload::part,
            C2SLimbCarePayload::new);

    public static void handle(C2SLimbCarePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            BodyPart part = BodyPart.byOrdinal(payload.part());
            // The player check and the part check must both pass, so a non-server context or a bad
            // ordinal drops the request before LimbCare is reached.
            if (context.player() instanceof ServerPlayer player && part != null) {
                LimbCare.apply(player, payload.targetId(), part);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
