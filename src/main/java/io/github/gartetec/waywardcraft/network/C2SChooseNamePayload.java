/*
 * Sends the player's chosen first and last name to the server, where RaceChoice.chooseName
 * receives both for the sending player on the main thread.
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

/** Client → server: the two chosen names. */
public record C2SChooseNamePayload(String first, String last) implements CustomPacketPayload {

    public static final Type<C2SChooseNamePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_choose_name"));

    /**
     * Both names use the general STRING_UTF8 codec with its 32767-character cap, not a tighter cap
     * like the other payloads, so this codec enforces no name-specific length.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SChooseNamePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, C2SChooseNamePayload::first,
                    ByteBufCodecs.STRING_UTF8, C2SChooseNamePayload::last,
                    C2SChooseNamePayload::new);

    public static void handle(C2SChooseNamePayload payload, IPayloadContext context) {
        // Deferred to the main server thread; a context player that is not a ServerPlayer sends no
        // names on.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player)
                RaceChoice.chooseName(player, payload.first(), payload.last());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
