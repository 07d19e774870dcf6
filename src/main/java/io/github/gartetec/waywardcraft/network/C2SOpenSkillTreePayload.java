/*
 * Names a skill tree category, sent from client to server as a single ResourceLocation. The codec
 * round-trips that one field. handle's body is empty, so receiving this payload changes no server
 * state.
 */
package io.github.gartetec.waywardcraft.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server request to open the skill tree of the given category.
 */
public record C2SOpenSkillTreePayload(ResourceLocation categoryId) implements CustomPacketPayload {

    public static final Type<C2SOpenSkillTreePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waywardcraft", "open_skill_tree"));

    /**
     * The id goes through ResourceLocation's own stream codec, which sends it as its
     * namespace:path string form.
     */
    public static final StreamCodec<FriendlyByteBuf, C2SOpenSkillTreePayload> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, C2SOpenSkillTreePayload::categoryId,
            C2SOpenSkillTreePayload::new
    );

    public static void handle(C2SOpenSkillTreePayload payload, IPayloadContext context) {
        // Not acted on by the server.
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
