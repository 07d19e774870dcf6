/*
 * Delivers the body part a player picked for the anti-demon tattoo to the server, as a single
 * VarInt ordinal. On the main thread, handle converts the ordinal with BodyPart.byOrdinal and
 * passes the result straight to AntiDemonTattooAbility.choose. The converted part is not checked
 * here, so handling of an out-of-range ordinal is left to those two methods.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.races.magic.AntiDemonTattooAbility;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The player's body part pick for Anti-Demon Tattoo ({@link AntiDemonTattooAbility}),
 * sent as a {@link BodyPart} ordinal.
 */
public record C2STattooPartPayload(int part) implements CustomPacketPayload {

    public static final Type<C2STattooPartPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_tattoo_part"));

    /**
     * The single int is the whole wire format: one VarInt, so any ordinal below 128 fits in one
     * byte.
     */
    public static final StreamCodec<FriendlyByteBuf, C2STattooPartPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, C2STattooPartPayload::part,
            C2STattooPartPayload::new);

    public static void handle(C2STattooPartPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                AntiDemonTattooAbility.choose(player, BodyPart.byOrdinal(payload.part()));
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
