/*
 * Sends a named action aimed at one construction, identified by an integer id, and forwards both
 * to BuildControl.act for the sending player on the main server thread.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.build.BuildControl;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: an action on a construction. */
public record C2SBuildActionPayload(int id, String action) implements CustomPacketPayload {

    /**
     * This namespace and path form the payload's channel id, which must be registered the same way
     * on both sides for the payload to reach this handler.
     */
    public static final Type<C2SBuildActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_build_action"));

    /**
     * The id is written as a VarInt and the action as a string of at most 16 characters, so every
     * action name the client sends must fit in 16 characters or encoding throws.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SBuildActionPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, C2SBuildActionPayload::id,
                    ByteBufCodecs.stringUtf8(16), C2SBuildActionPayload::action,
                    C2SBuildActionPayload::new);

    public static void handle(C2SBuildActionPayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Contexts whose player is not a ServerPlayer are ignored.
            if (context.player() instanceof ServerPlayer sp)
                BuildControl.act(sp, p.id(), p.action());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
