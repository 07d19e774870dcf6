/*
 * Carries the aim zone a player picked, as one integer, from client to server. The handler turns
 * the integer back into a BodyPart and hands it to AimSystem on the main server thread. The
 * integer is a BodyPart ordinal, so client and server must list the BodyPart constants in the same
 * order for an index to mean the same zone.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: the player selected an aim zone. */
public record C2SAimPartPayload(int part) implements CustomPacketPayload {

    public static final Type<C2SAimPartPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_aim_part"));

    /**
     * The ordinal is written as a VarInt, so small indexes such as 0 to 127 take a single byte
     * each.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SAimPartPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, C2SAimPartPayload::part, C2SAimPartPayload::new);

    public static void handle(C2SAimPartPayload payload, IPayloadContext context) {
        // Payload handlers are called off the main thread, so enqueueWork defers the aim change to
        // the game thread where player state may be changed.
        context.enqueueWork(() -> {
            // Only a server-side player gets an aim set; any other context player is skipped.
            if (context.player() instanceof ServerPlayer player) {
                AimSystem.setAim(player, BodyPart.byOrdinal(payload.part()));
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
