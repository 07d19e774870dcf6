// Stand-in for the akosevilskilltree mod's skill sync to the client: part of a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The owner's points, progress and unlocked nodes, as saved. */
public record S2CSkillSyncPayload(CompoundTag storage) implements CustomPacketPayload {
    public static final Type<S2CSkillSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("akosevilskilltree", "skill_sync"));
    public static final StreamCodec<ByteBuf, S2CSkillSyncPayload> STREAM_CODEC =
            ByteBufCodecs.COMPOUND_TAG.map(S2CSkillSyncPayload::new, S2CSkillSyncPayload::storage);

    @Override
    public Type<S2CSkillSyncPayload> type() {
        return TYPE;
    }
}
