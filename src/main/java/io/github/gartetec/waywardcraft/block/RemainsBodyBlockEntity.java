package io.github.gartetec.waywardcraft.block;

import io.github.gartetec.waywardcraft.flesh.FleshConversion;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The body stored on a remains block — owner, death id and the {@link RemainsBody}.
 */
public class RemainsBodyBlockEntity extends BlockEntity {

    /**
     * Null means unowned; no "owner" key is saved then.
     */
    @Nullable
    private UUID owner;
    private String deathId = "";
    private RemainsBody body = RemainsBody.EMPTY;

    public RemainsBodyBlockEntity(BlockPos pos, BlockState state) {
        super(WaywardBlockEntities.REMAINS_BODY.get(), pos, state);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public String deathId() {
        return deathId;
    }

    public RemainsBody body() {
        return body;
    }

    /** Sets owner, death id and body at once; a null death id is stored as empty. */
    public void set(@Nullable UUID owner, String deathId, RemainsBody body) {
        this.owner = owner;
        // deathId is never null after this.
        this.deathId = deathId == null ? "" : deathId;
        this.body = body;
        changed();
    }

    /** Replaces the body alone, keeping the owner and death id already stored on the block. */
    public void setBody(RemainsBody body) {
        this.body = body;
        changed();
    }

    /**
     * Runs {@link FleshConversion#fromBody} later, but only if this instance is still the
     * block entity at this position.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            FleshConversion.later(sl, () -> {
                // Runs later, so it is skipped if this block entity was removed or replaced
                // meanwhile.
                if (!isRemoved() && sl.getBlockEntity(worldPosition) == this)
                    FleshConversion.fromBody(sl, worldPosition, getBlockState(), owner, deathId, body);
            });
        }
    }

    private void changed() {
        setChanged();
        // Clients only receive updates pushed from the server side.
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Written only when present; load tests hasUUID, so a missing key reads back as null.
        if (owner != null) tag.putUUID("owner", owner);
        tag.putString("death", deathId);
        tag.put("body", body.save());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        // A missing "death" key reads as an empty string.
        deathId = tag.getString("death");
        body = RemainsBody.load(tag.getCompound("body"));
    }

    // ── networking ──

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // only the body is sent; owner and death id stay server-side
        CompoundTag tag = new CompoundTag();
        // Only "body" is in this tag, so a client reading it gets no owner or death id.
        tag.put("body", body.save());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
