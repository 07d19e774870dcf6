package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.astral.ClientAstralState;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: an astral state update. The {@code kind} selects what it carries:
 *
 * <ul>
 *   <li><b>Projecting / revealed flag</b> — per player, broadcast to the player
 *       and everyone tracking them.</li>
 *   <li><b>Sniff timestamp</b> — a game time carried in {@code value}; sent to
 *       the affected player only.</li>
 * </ul>
 */
public record S2CAstralStatePayload(UUID player, byte kind, boolean flag, long value)
        implements CustomPacketPayload {

    /**
     * These kind values are wire values, so changing them breaks clients built with the old
     * numbers.
     */
    public static final byte KIND_PROJECTING = 0;
    public static final byte KIND_REVEALED = 1;
    /** The sniff timestamp; {@code value} holds the game time it lasts until. */
    public static final byte KIND_SNIFF = 2;

    public static final Type<S2CAstralStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "astral_state"));

    public static final StreamCodec<FriendlyByteBuf, S2CAstralStatePayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, S2CAstralStatePayload::player,
            ByteBufCodecs.BYTE, S2CAstralStatePayload::kind,
            ByteBufCodecs.BOOL, S2CAstralStatePayload::flag,
            ByteBufCodecs.VAR_LONG, S2CAstralStatePayload::value,
            S2CAstralStatePayload::new);

    /** Broadcast a projecting/revealed flag to {@code player} and everyone tracking them. */
    public static void broadcast(ServerPlayer player, byte kind, boolean flag) {
        // The value field is unused for flag kinds and is sent as 0.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new S2CAstralStatePayload(player.getUUID(), kind, flag, 0L));
    }

    /** Broadcast a projecting/revealed flag for the {@code flagged} player to {@code tracked} and
     *  its trackers. */
    public static void broadcastFor(Entity tracked, UUID flagged, byte kind, boolean flag) {
        // The UUID in the packet is the flagged player's, while recipients are chosen by tracked,
        // which may be a different entity.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(tracked,
                new S2CAstralStatePayload(flagged, kind, flag, 0L));
    }

    /** Send a sniff timestamp to {@code player} only. */
    public static void sendSniff(ServerPlayer player, long untilGameTime) {
        // The flag is always true here, and the handler ignores both the flag and the UUID for
        // this kind.
        PacketDistributor.sendToPlayer(player,
                new S2CAstralStatePayload(player.getUUID(), KIND_SNIFF, true, untilGameTime));
    }

    public static void handle(S2CAstralStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            switch (payload.kind()) {
                case KIND_PROJECTING -> ClientAstralState.setProjecting(payload.player(), payload.flag());
                case KIND_REVEALED -> ClientAstralState.setRevealed(payload.player(), payload.flag());
                // Only the value is used, so the sniff time is stored for the receiving client
                // alone.
                case KIND_SNIFF -> ClientAstralState.setSniffUntil(payload.value());
                // An unrecognised kind is dropped instead of throwing.
                default -> { /* unknown kind — ignore */ }
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
