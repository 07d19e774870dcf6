// Stand-in for the akosevilskilltree mod's io.github.gartetec.akosevilskilltree.network.C2SUnlockSkillPayload: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree.network;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.SkillNode;
import io.github.gartetec.akosevilskilltree.SkillTree;
import io.github.gartetec.akosevilskilltree.SkillTreeManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A player asks to buy a node; the server checks and pays again before it unlocks. */
public record C2SUnlockSkillPayload(ResourceLocation treeId, String nodeId) implements CustomPacketPayload {
    public static final Type<C2SUnlockSkillPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("akosevilskilltree", "unlock_skill"));
    public static final StreamCodec<ByteBuf, C2SUnlockSkillPayload> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, C2SUnlockSkillPayload::treeId,
            ByteBufCodecs.STRING_UTF8, C2SUnlockSkillPayload::nodeId,
            C2SUnlockSkillPayload::new);

    @Override
    public Type<C2SUnlockSkillPayload> type() {
        return TYPE;
    }

    public static void handle(C2SUnlockSkillPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            SkillTree tree = SkillTreeManager.get(payload.treeId(), false);
            SkillNode node = tree == null ? null : tree.skills().get(payload.nodeId());
            if (node != null) SkillAPI.unlock(player, tree, node);
        });
    }
}
