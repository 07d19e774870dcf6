/*
 * Sends the player's side of the race choice as one boolean, true for the monster side, and
 * applies it through RaceChoice.choose on the main server thread.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.races.monster.RaceChoice;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: the chosen side of the race choice. */
public record C2SChooseRacePayload(boolean monster) implements CustomPacketPayload {

    public static final Type<C2SChooseRacePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_choose_race"));

    /**
     * The single boolean is written as one byte and is the whole payload.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SChooseRacePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, C2SChooseRacePayload::monster, C2SChooseRacePayload::new);

    public static void handle(C2SChooseRacePayload payload, IPayloadContext context) {
        // Work is queued for the game thread because the choice changes player state.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player)
                RaceChoice.choose(player, payload.monster());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
