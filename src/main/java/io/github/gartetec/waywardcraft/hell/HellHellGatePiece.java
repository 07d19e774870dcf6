/*
 * Builds one gate piece around (cx, floor, cz): an 11x11 polished blackstone platform whose floor
 * layer holds a 3x3 portal pool, open air above it, and four corner pillars. The first constructor
 * is used at generation; the second rebuilds the piece from the tag written by
 * addAdditionalSaveData, so both must use the same CX, Floor and CZ keys. postProcess receives one
 * chunk's box at a time, and both put and the fluid pass write only inside that box.
 */
package io.github.gartetec.waywardcraft.hell;

import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The Old Hell gate: a polished blackstone platform with a 3x3 hellgate portal pool at its centre,
 * cleared air above, and chiseled pillars topped with soul campfires at the four corners.
 */
public class HellHellGatePiece extends StructurePiece {
    /**
     * With R = 5, dx and dz run from -5 to 5, so the platform is 11 blocks wide.
     */
    private static final int R = 5; // platform half-width
    private final int cx, floor, cz;

    public HellHellGatePiece(int cx, int floor, int cz) {
        // The box adds a two-block margin and spans floor-3 to floor+9; for cx = 0 it covers x
        // from -7 to 7.
        super(WaywardStructures.HELL_HELL_GATE_PIECE.get(), 0,
            new BoundingBox(cx - R - 2, floor - 3, cz - R - 2, cx + R + 2, floor + 9, cz + R + 2));
        this.cx = cx; this.floor = floor; this.cz = cz;
        this.setOrientation(null);
    }

    public HellHellGatePiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(WaywardStructures.HELL_HELL_GATE_PIECE.get(), tag);
        this.cx = tag.getInt("CX"); this.floor = tag.getInt("Floor"); this.cz = tag.getInt("CZ");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("CX", cx); tag.putInt("Floor", floor); tag.putInt("CZ", cz);
    }

    @Override
    public void postProcess(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.StructureManager sm,
                            net.minecraft.world.level.chunk.ChunkGenerator cg, RandomSource random, BoundingBox chunk,
                            net.minecraft.world.level.ChunkPos pos, BlockPos pivot) {
        BlockState brick = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();

        // Builds the layers in order: a foundation at floor-2, the floor at floor-1, then air from
        // floor to floor+5.
        for (int dx = -R; dx <= R; dx++) {
            for (int dz = -R; dz <= R; dz++) {
                boolean pool = Math.abs(dx) <= 1 && Math.abs(dz) <= 1;
                put(level, chunk, dx, -2, dz, brick); // foundation
                // The centre 3x3 (|dx| and |dz| at most 1) is portal; about 15% of the other floor
                // blocks are cracked bricks.
                put(level, chunk, dx, -1, dz, pool ? WaywardBlocks.HELL_PORTAL.get().defaultBlockState()
                    : (random.nextFloat() < 0.15f ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState() : brick));
                for (int dy = 0; dy <= 5; dy++) put(level, chunk, dx, dy, dz, Blocks.AIR.defaultBlockState());
            }
        }

        // Replace any fluid inside the piece's bounds with blackstone so water or lava can't flood the gate.
        for (int dx = -R - 2; dx <= R + 2; dx++) {
            for (int dz = -R - 2; dz <= R + 2; dz++) {
                // dy runs from -3 to R + 4 = 9, which matches the full height of the bounding box.
                for (int dy = -3; dy <= R + 4; dy++) {
                    BlockPos q = new BlockPos(cx + dx, floor + dy, cz + dz);
                    if (!chunk.isInside(q)) continue;
                    if (!level.getFluidState(q).isEmpty()) {
                        level.setBlock(q, net.minecraft.world.level.block.Blocks.BLACKSTONE.defaultBlockState(), 2);
                    }
                }
            }
        }

        // Pillars are placed after the air pass so it cannot erase them; at ±4 they stand one
        // block inside the platform edge, with a campfire at dy 3 on top of three chiseled blocks.
        for (int[] c : new int[][]{{-4, -4}, {4, -4}, {-4, 4}, {4, 4}}) {
            for (int dy = 0; dy <= 2; dy++) put(level, chunk, c[0], dy, c[1], Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
            put(level, chunk, c[0], 3, c[1], Blocks.SOUL_CAMPFIRE.defaultBlockState());
        }
    }

    /**
     * Offsets are relative to the piece centre; positions outside the current chunk's box are
     * skipped so nothing is written into a neighbouring chunk.
     */
    private void put(net.minecraft.world.level.WorldGenLevel level, BoundingBox chunk, int dx, int dy, int dz, BlockState state) {
        BlockPos p = new BlockPos(cx + dx, floor + dy, cz + dz);
        if (chunk.isInside(p)) level.setBlock(p, state, Block.UPDATE_CLIENTS);
    }
}
