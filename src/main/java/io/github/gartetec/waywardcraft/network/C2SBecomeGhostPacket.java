package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.races.ghost.GhostConversion;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent by the client to request the transformation into Ghost.
 * Payload is an empty record — the server already knows the player and checks
 * whether the current race may become a ghost before marking the conversion.
 */
public record C2SBecomeGhostPacket() implements CustomPacketPayload {

    public static final Type<C2SBecomeGhostPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_become_ghost"));

    /**
     * Nothing is written or read, so the packet is just its type id, and decoding always builds a
     * new empty record.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SBecomeGhostPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {}, buf -> new C2SBecomeGhostPacket());

    public static void handle(C2SBecomeGhostPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // Eligibility is decided here from the player's current race, not by the client.
                boolean canTransform = RaceAPI.getRaceFrom(player)
                        .getRace()
                        .map(instance -> GhostUtil.canBecomeGhost(instance.getRace()))
                        .orElse(true); // no own race yet — eligible
                if (canTransform) {
                    // Only a pending mark is set, and nothing happens when the current race cannot
                    // become a ghost.
                    GhostConversion.markPendingGhost(player);
                }
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
