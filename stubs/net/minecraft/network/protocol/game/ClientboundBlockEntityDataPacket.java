// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: only what WaywardCraft uses.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    /** Carries the block entity's update tag, written with its level's registries. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        // A block entity without a level gets an empty tag in this stub; Minecraft reads the
        // level's registries unchecked, so a null level fails there.
        CompoundTag tag = be.getLevel() == null ? new CompoundTag() : be.getUpdateTag(be.getLevel().registryAccess());
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(), tag);
    }

    public BlockPos getPos() { return pos; }
    public BlockEntityType<?> getType() { return type; }
    public CompoundTag getTag() { return tag; }
}
