/*
 * Sends one selection in a construct's skill tree: the construct's UUID, the tree name and the
 * node name. ConstructControl.skill receives all three for the sending player on the main server
 * thread.
 */
package io.github.gartetec.waywardcraft.network;

import io.github.gartetec.waywardcraft.construct.ConstructControl;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: one node selected in a construct's skill tree. */
public record C2SConstructSkillPayload(UUID id, String tree, String node)
        implements CustomPacketPayload {

    public static final Type<C2SConstructSkillPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "c2s_construct_skill"));

    /**
     * Tree and node are each capped at 128 characters, so every tree and node name the client
     * sends must fit that length or encoding throws.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SConstructSkillPayload> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, C2SConstructSkillPayload::id,
                    ByteBufCodecs.stringUtf8(128), C2SConstructSkillPayload::tree,
                    ByteBufCodecs.stringUtf8(128), C2SConstructSkillPayload::node,
                    C2SConstructSkillPayload::new);

    public static void handle(C2SConstructSkillPayload payload, IPayloadContext context) {
        // Queued for the game thread; only a ServerPlayer context player reaches ConstructControl.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer p)
                ConstructControl.skill(p, payload.id(), payload.tree(), payload.node());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
