package io.github.gartetec.waywardcraft.block;

import io.github.gartetec.waywardcraft.flesh.FleshConversion;
import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The {@link PlacedLimb pieces} placed inside this block's 16×16×16 workspace.
 *
 * <p>At most {@link #MAX} pieces are kept on load, and only pieces that lie inside the workspace.
 */
public class LimbBlockEntity extends BlockEntity {

    /** Maximum number of pieces in one block. */
    public static final int MAX = 16;

    /**
     * List order is the piece index used by aimedAt, fits, set and remove; removing a piece shifts
     * every later index down by one.
     */
    private final List<PlacedLimb> limbs = new ArrayList<>();

    /** Union of every limb box. Rebuilt lazily after any mutation. */
    @Nullable
    private VoxelShape shape;

    public LimbBlockEntity(BlockPos pos, BlockState state) {
        super(WaywardBlockEntities.LIMBS.get(), pos, state);
    }

    public List<PlacedLimb> limbs() {
        // Read-only view, so every change goes through add, set or remove, which reset the cached
        // shape and update clients.
        return Collections.unmodifiableList(limbs);
    }

    /** True once {@link #MAX} limbs are placed. */
    public boolean full() {
        // add itself doesn't check this; only loading enforces MAX.
        return limbs.size() >= MAX;
    }

    /** True when a piece could sit in the workspace without poking a wall or a limb in it
     *  (the stored limb at the given index is skipped, so moving a piece doesn't collide with itself). */
    public boolean fits(PlacedLimb limb, int ignoreIndex) {
        // Bounds are checked first; a piece poking out of the workspace fails before any overlap
        // test.
        if (!limb.inside()) return false;
        // An ignoreIndex that matches no stored index, such as -1, tests the piece against every
        // limb.
        for (int i = 0; i < limbs.size(); i++)
            if (i != ignoreIndex && limbs.get(i).overlaps(limb)) return false;
        return true;
    }

    public void add(PlacedLimb limb) {
        limbs.add(limb);
        changed();
    }

    public void set(int index, PlacedLimb limb) {
        limbs.set(index, limb);
        changed();
    }

    public PlacedLimb remove(int index) {
        PlacedLimb gone = limbs.remove(index);
        changed();
        return gone;
    }

    /** Empties the list without marking the block dirty or syncing clients. */
    public void clearQuietly() {
        limbs.clear();
        shape = null;
    }

    /** Voxel hull of every placed piece. */
    public VoxelShape shape() {
        if (shape == null) {
            VoxelShape hull = Shapes.empty();
            for (PlacedLimb limb : limbs) {
                int[] min = limb.min();
                int[] sz = limb.size();
                // Block.box takes sixteenths, so limb corners pass straight through; a head at
                // 4,0,4 spans 4..12, 0..8, 4..12.
                hull = Shapes.or(hull, Block.box(
                        min[0], min[1], min[2], min[0] + sz[0], min[1] + sz[1], min[2] + sz[2]));
            }
            shape = hull;
        }
        return shape;
    }

    /**
     * The index of the piece hit by a world-space segment, or -1 if the segment misses every piece.
     * Picks the piece whose hit point is nearest to {@code from}.
     */
    public int aimedAt(Vec3 from, Vec3 to) {
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < limbs.size(); i++) {
            // Piece boxes are block-local (0..1), so they are shifted to this block's world
            // position to match the segment.
            AABB box = limbs.get(i).box().move(worldPosition);
            // clip only finds where the segment enters a box, so a segment starting inside one
            // counts as a hit at distance 0.
            Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (hit.isEmpty()) continue;
            // Squared distance is enough to compare; strict less-than keeps the lower index on
            // ties.
            double d = hit.get().distanceToSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** The piece a player is looking at, using their block reach. -1 if none. */
    public int aimedAt(Player player) {
        Vec3 eye = player.getEyePosition();
        // The segment runs one block past the player's interaction range.
        return aimedAt(eye, eye.add(player.getViewVector(1f).scale(player.blockInteractionRange() + 1)));
    }

    /**
     * Runs {@link FleshConversion#fromLimbs} later, but only if this instance is still the
     * block entity at this position.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            FleshConversion.later(sl, () -> {
                // The task runs later, so it is skipped if this block entity was removed or
                // replaced meanwhile; the conversion gets a copy of the list.
                if (!isRemoved() && sl.getBlockEntity(worldPosition) == this)
                    FleshConversion.fromLimbs(sl, worldPosition, new ArrayList<>(limbs));
            });
        }
    }

    /** Dirty + invalidate caches + push the new state to clients. */
    private void changed() {
        // Cleared before anything else so the next shape() call rebuilds from the changed list.
        shape = null;
        setChanged();
        // Clients only receive updates pushed from the server side.
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (PlacedLimb limb : limbs) list.add(limb.save());
        tag.put("limbs", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        limbs.clear();
        // A missing "limbs" key yields an empty list, leaving the block empty.
        ListTag list = tag.getList("limbs", Tag.TAG_COMPOUND);
        // cap on load, and silently drop anything that can't be loaded
        for (int i = 0; i < list.size() && limbs.size() < MAX; i++) {
            // Null pieces are skipped and don't count towards MAX.
            PlacedLimb limb = PlacedLimb.load(list.getCompound(i));
            if (limb != null) limbs.add(limb);
        }
        shape = null;
    }

    // ── networking: clients receive the full list ──

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Same format as the save, so a client reading this tag loads the full "limbs" list.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
