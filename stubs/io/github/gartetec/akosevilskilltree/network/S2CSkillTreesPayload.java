// Stand-in for the akosevilskilltree mod's tree sync to the client: part of a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The server's trees, each as its JSON text keyed by tree id. */
public record S2CSkillTreesPayload(CompoundTag trees) implements CustomPacketPayload {
    public static final Type<S2CSkillTreesPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("akosevilskilltree", "skill_trees"));
    public static final StreamCodec<ByteBuf, S2CSkillTreesPayload> STREAM_CODEC =
            ByteBufCodecs.COMPOUND_TAG.map(S2CSkillTreesPayload::new, S2CSkillTreesPayload::trees);

    @Override
    public Type<S2CSkillTreesPayload> type() {
        return TYPE;
    }
}
