/*
 * Holds per-tile state for a magic circle block, namely an optional carpet block state that is
 * saved to NBT and synced to clients. It also works out the connected circle that each tile
 * belongs to. computeBounds flood-fills, within the circle's plane, neighbouring circle blocks of
 * the same type and facing, and returns their box as Bounds. getBounds caches that box: on the
 * server until invalidateBounds or a reload clears it, on the client for at most four game ticks.
 * Static helpers test points or standing bodies against real tiles inside those bounds, and server
 * copies register their position with TrapSystem on load and unregister on removal.
 */
package io.github.gartetec.waywardcraft.magic;

import io.github.gartetec.waywardcraft.block.MagicCircleBlock;
import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class MagicCircleBlockEntity extends BlockEntity {

    /**
     * Limits the flood fill and is checked against the seen set before each step.
     */
    private static final int MAX_TILES = 256;
    /**
     * Client copies recompute bounds once this many game ticks have passed since the last
     * computation. Server copies never expire by time.
     */
    private static final int CLIENT_REFRESH_TICKS = 4;

    @Nullable
    private BlockState carpet;

    @Nullable
    private Bounds bounds;

    /**
     * Game time of the last computation made through getBounds.
     */
    private long boundsComputedAt = Long.MIN_VALUE;

    /**
     * Inclusive block box of a connected circle, together with its facing and the number of
     * positions the flood fill collected.
     */
    public record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Direction facing, int tiles) {

        public static final double WALL_REACH = 8.0D;

        /**
         * Floor and ceiling circles extend range blocks in the facing direction and one block
         * behind. For example, facing UP with range 3 on a layer at y 64, the box spans y 63 to
         * 68. Wall circles ignore range and extend WALL_REACH blocks both ways along their facing
         * axis.
         */
        public AABB toAABB(double range) {
            AABB box = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
            if (facing.getAxis() == Direction.Axis.Y) {
                return box.expandTowards(
                                facing.getStepX() * range, facing.getStepY() * range, facing.getStepZ() * range)
                        .expandTowards(-facing.getStepX(), -facing.getStepY(), -facing.getStepZ());
            }

            return box.expandTowards(facing.getStepX() * WALL_REACH, 0, facing.getStepZ() * WALL_REACH)
                    .expandTowards(-facing.getStepX() * WALL_REACH, 0, -facing.getStepZ() * WALL_REACH);
        }

        public boolean containsInPlane(double x, double y, double z) {
            return containsBodyInPlane(x, y, z, 0);
        }

        /**
         * Floor circles ignore y entirely, and a negative height counts as zero. A wall facing
         * along Z tests only x and the vertical span, so a body 1.8 tall with feet at 63.5
         * overlaps a wall whose rows span 64 to 65.
         */
        public boolean containsBodyInPlane(double x, double y, double z, double height) {
            // Tile bounds are inclusive block coordinates, so each upper edge reaches max + 1.
            // For wall circles the body from feet to head must overlap the tile rows.
            double feetY = y;
            double headY = feetY + Math.max(0, height);
            return switch (facing.getAxis()) {
                case Y -> x >= minX && x < maxX + 1 && z >= minZ && z < maxZ + 1;
                case Z -> x >= minX && x < maxX + 1 && headY >= minY && feetY < maxY + 1;
                case X -> z >= minZ && z < maxZ + 1 && headY >= minY && feetY < maxY + 1;
            };
        }

        /**
         * Inclusive on both ends, because it takes whole block positions rather than continuous
         * coordinates.
         */
        public boolean containsTile(BlockPos pos) {
            return pos.getX() >= minX && pos.getX() <= maxX
                    && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }

        /**
         * sizeU and sizeV give the circle's width and height in its own 2D grid. U runs along Z
         * for walls facing along X and along X otherwise. V runs along Z for floors and along Y
         * for walls.
         */
        public int sizeU() {
            return facing.getAxis() == Direction.Axis.X ? maxZ - minZ + 1 : maxX - minX + 1;
        }

        public int sizeV() {
            return facing.getAxis() == Direction.Axis.Y ? maxZ - minZ + 1 : maxY - minY + 1;
        }

        /**
         * Returns the offset from the box's minimum corner on the U axis, so a floor box with minX
         * 10 gives u 1 for x 11.
         */
        public int u(BlockPos pos) {
            return facing.getAxis() == Direction.Axis.X ? pos.getZ() - minZ : pos.getX() - minX;
        }

        public int v(BlockPos pos) {
            return facing.getAxis() == Direction.Axis.Y ? pos.getZ() - minZ : pos.getY() - minY;
        }

        /**
         * Returns the four neighbours that lie in the circle's plane, which is every direction
         * except the two on the facing axis, so the flood fill never leaves the layer.
         */
        public static Direction[] planeDirections(Direction facing) {
            return switch (facing.getAxis()) {
                case Y -> new Direction[] {
                    Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
                };
                case Z -> new Direction[] {Direction.UP, Direction.DOWN, Direction.EAST, Direction.WEST};
                case X -> new Direction[] {Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH};
            };
        }

        public CompoundTag save(CompoundTag tag) {
            // The six ints are stored min first, then max, and load reads them back by index.
            tag.putIntArray("box", new int[] {minX, minY, minZ, maxX, maxY, maxZ});
            tag.putString("facing", facing.getSerializedName());
            tag.putInt("tiles", tiles);
            return tag;
        }

        @Nullable
        public static Bounds load(CompoundTag tag) {
            // getIntArray yields an empty array when the key is missing, so absent or malformed
            // data returns null. An unknown facing name falls back to UP.
            int[] b = tag.getIntArray("box");
            if (b.length != 6) {
                return null;
            }
            Direction f = Direction.byName(tag.getString("facing"));
            return new Bounds(
                    b[0],
                    b[1],
                    b[2],
                    b[3],
                    b[4],
                    b[5],
                    f == null ? Direction.UP : f,
                    tag.getInt("tiles"));
        }
    }

    public MagicCircleBlockEntity(BlockPos pos, BlockState state) {
        super(WaywardBlockEntities.MAGIC_CIRCLE.get(), pos, state);
    }

    public CircleType getCircleType() {
        Block block = getBlockState().getBlock();
        // Falls back to GENERIC when the current block is not a MagicCircleBlock.
        return block instanceof MagicCircleBlock mcb ? mcb.getCircleType() : CircleType.GENERIC;
    }

    public Direction getFacing() {
        return facingOf(getBlockState());
    }

    public static Direction facingOf(BlockState state) {
        // States without a FACING property count as floor circles facing UP.
        return state.hasProperty(MagicCircleBlock.FACING) ? state.getValue(MagicCircleBlock.FACING) : Direction.UP;
    }

    public boolean isHidden() {
        return getBlockState().hasProperty(MagicCircleBlock.HIDDEN)
                && getBlockState().getValue(MagicCircleBlock.HIDDEN);
    }

    @Nullable
    public BlockState getCarpet() {
        return carpet;
    }

    /**
     * Marks the entity dirty for saving and pushes a block update, so clients receive the new
     * carpet through getUpdateTag.
     */
    public void setCarpet(@Nullable BlockState carpet) {
        this.carpet = carpet;
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Nullable
    public Bounds getBounds() {
        // Without a level there is nothing to scan, so the cached value, which may be null, is
        // returned as it is.
        if (level == null) {
            return bounds;
        }

        long now = level.getGameTime();
        // Server copies keep bounds until invalidateBounds or loadAdditional nulls them. Client
        // copies also recompute after CLIENT_REFRESH_TICKS: computed at tick 100, the box is
        // reused at ticks 101 to 103 and recomputed at 104.
        boolean stale = bounds == null || (level.isClientSide() && now - boundsComputedAt >= CLIENT_REFRESH_TICKS);

        if (stale) {
            bounds = computeBounds(level, worldPosition, getCircleType());
            boundsComputedAt = now;
        }

        return bounds;
    }

    /**
     * Only drops the cache, so the next getBounds call rescans the world.
     */
    public void invalidateBounds() {
        bounds = null;
    }

    /**
     * Breadth-first flood fill from start over planeDirections neighbours that are
     * MagicCircleBlocks of the given type with the same facing as start. The start block itself is
     * not checked. The result is the bounding box of the visited positions, so an L-shaped circle
     * gives a box that also holds non-tile positions, which is why isTile and countTiles recheck
     * the world.
     */
    public static Bounds computeBounds(Level level, BlockPos start, CircleType type) {
        Direction facing = facingOf(level.getBlockState(start));
        Direction[] plane = Bounds.planeDirections(facing);

        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Positions are stored immutable, so a mutable start position cannot change a key after it
        // is put in seen.
        queue.add(start.immutable());
        seen.add(start.immutable());

        int minX = start.getX();
        int maxX = start.getX();
        int minY = start.getY();
        int maxY = start.getY();
        int minZ = start.getZ();
        int maxZ = start.getZ();

        // The cap is tested before each poll, and one expansion can add up to four positions, so
        // seen may end above MAX_TILES. tiles reports seen.size().
        while (!queue.isEmpty() && seen.size() <= MAX_TILES) {
            BlockPos p = queue.poll();
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxZ = Math.max(maxZ, p.getZ());

            for (Direction d : plane) {
                BlockPos n = p.relative(d);
                // Checking seen before reading the block state avoids reading neighbours that were
                // already reached.
                if (seen.contains(n)) {
                    continue;
                }
                BlockState s = level.getBlockState(n);
                if (s.getBlock() instanceof MagicCircleBlock b
                        && b.getCircleType() == type
                        && facingOf(s) == facing) {
                    seen.add(n.immutable());
                    queue.add(n.immutable());
                }
            }
        }

        // A lone tile yields a one-block box with tiles equal to 1.
        return new Bounds(minX, minY, minZ, maxX, maxY, maxZ, facing, seen.size());
    }

    /**
     * Same as coversBody with zero height, which means a single point.
     */
    public static boolean coversPoint(
            Level level, Bounds b, CircleType type, double x, double y, double z) {
        return coversBody(level, b, type, x, y, z, 0);
    }

    public static boolean coversBody(
            Level level, Bounds b, CircleType type, double x, double y, double z, double height) {
        // For floor circles y is ignored, and the tile at the layer's own y (minY) under floor(x),
        // floor(z) is checked.
        if (b.facing().getAxis() == Direction.Axis.Y) {
            return isTile(level, b, type, new BlockPos(Mth.floor(x), b.minY(), Mth.floor(z)));
        }

        // For walls, every block row the body spans is tried. For example, y 64.5 with height 1.8
        // checks rows 64, 65 and 66. The fixed coordinate is the wall's minZ or minX, because the
        // fill keeps the wall one block thick.
        int top = Mth.floor(y + Math.max(0, height));
        for (int yy = Mth.floor(y); yy <= top; yy++) {
            BlockPos tile;
            if (b.facing().getAxis() == Direction.Axis.Z) {
                tile = new BlockPos(Mth.floor(x), yy, b.minZ());
            } else {
                tile = new BlockPos(b.minX(), yy, Mth.floor(z));
            }
            if (isTile(level, b, type, tile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Testing the box first avoids reading world state outside the circle. The block must still
     * match type and facing, so removed or replaced tiles fail.
     */
    private static boolean isTile(Level level, Bounds b, CircleType type, BlockPos tile) {
        if (!b.containsTile(tile)) {
            return false;
        }
        BlockState s = level.getBlockState(tile);
        return s.getBlock() instanceof MagicCircleBlock mb
                && mb.getCircleType() == type
                && facingOf(s) == b.facing();
    }

    /**
     * Counts the matching blocks currently in the whole box, skipping holes and non-tile
     * positions. The count can differ from b.tiles after edits.
     */
    public static int countTiles(Level level, Bounds b, CircleType type) {
        int n = 0;
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    BlockState s = level.getBlockState(new BlockPos(x, y, z));
                    if (s.getBlock() instanceof MagicCircleBlock mb
                            && mb.getCircleType() == type
                            && facingOf(s) == b.facing()) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Recomputes the region from pos using that block's own type. It then clears the cached bounds
     * of every MagicCircleBlockEntity inside the box and sends a block update for each, so clients
     * refresh. If the block at pos is not a circle block, nothing happens.
     */
    public static void invalidateRegion(Level level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        if (!(block instanceof MagicCircleBlock circle)) {
            return;
        }

        Bounds region = computeBounds(level, pos, circle.getCircleType());
        for (int x = region.minX(); x <= region.maxX(); x++) {
            for (int y = region.minY(); y <= region.maxY(); y++) {
                for (int z = region.minZ(); z <= region.maxZ(); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (level.getBlockEntity(p) instanceof MagicCircleBlockEntity be) {
                        be.invalidateBounds();
                        level.sendBlockUpdated(
                                p, be.getBlockState(), be.getBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /**
     * Forwards the broken tile's position and type to TrapSystem.
     */
    public static void onCircleBroken(Level level, BlockPos pos, CircleType type) {
        TrapSystem.onCircleBroken(level, pos, type);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server registers this position with TrapSystem. Client copies never do.
        if (level != null && !level.isClientSide()) {
            TrapSystem.register(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // Unregisters on the server only, before super.setRemoved, mirroring onLoad.
        if (level != null && !level.isClientSide()) {
            TrapSystem.unregister(level, worldPosition);
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The carpet is left out of the NBT when unset, and loadAdditional reads that back as
        // null.
        if (carpet != null) {
            tag.put("carpet", NbtUtils.writeBlockState(carpet));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        carpet = tag.contains("carpet")
                ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("carpet"))
                : null;
        if (carpet != null && carpet.isAir()) {
            // A stored air carpet falls back to white carpet.
            carpet = Blocks.WHITE_CARPET.defaultBlockState();
        }
        // Cached bounds are dropped, so the next getBounds rescans the world.
        bounds = null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Adds the carpet to the initial chunk data, so clients see it without a separate packet.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's data comes from getUpdateTag, so the block updates sent by setCarpet and
        // invalidateRegion carry the carpet to clients.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
