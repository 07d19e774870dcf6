/*
 * Generates a hell gate: a 9 by 9 walled, roofed court with a door on the +z side over a 5 by 5
 * nether-brick shaft, whose ladder leads down to a 3 by 3 portal on obsidian. Each write in
 * postProcess either goes through put or checks the box first, so only blocks inside the box
 * passed in are written. The steps run in order, and later ones overwrite earlier ones: the
 * clearing pass empties space that walls and roof then fill, and the door replaces a wall block.
 * The four coordinates are saved under fixed tag keys and read back by the second constructor, so
 * the layout can be rebuilt after reload.
 */
package io.github.gartetec.waywardcraft.hell;

import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * A walled court of old stone with a door and a blackstone roof, over a nether-brick shaft with a
 * ladder leading down to a hell portal on an obsidian floor.
 */
public class HellGatePiece extends StructurePiece {

    /**
     * The door sits on the wall line at cz + 4; the bounding box reaches 3 further in z to cover
     * the cleared path outside it.
     */
    public static final int DOOR_OFFSET = 4;

    private final int cx, floor, cz, bottom;

    /** The court centered on the given column, its floor at {@code floor} and its shaft reaching down to {@code bottom}. */
    public HellGatePiece(int cx, int floor, int cz, int bottom) {
        // The box spans cx ± 5, cz - 5 to cz + 7 and bottom to floor + 7, enclosing the court,
        // path, roof cap and shaft.
        super(WaywardStructures.HELL_GATE_PIECE.get(), 0,
                new BoundingBox(cx - 5, bottom, cz - 5, cx + 5, floor + 7, cz + DOOR_OFFSET + 3));
        this.cx = cx;
        this.floor = floor;
        this.cz = cz;
        this.bottom = bottom;
        // A null orientation leaves the piece unrotated; all positions below are absolute.
        setOrientation(null);
    }

    public HellGatePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        // Reads the keys written by addAdditionalSaveData; renaming one side alone would load
        // zeros.
        super(WaywardStructures.HELL_GATE_PIECE.get(), tag);
        this.cx = tag.getInt("CX");
        this.floor = tag.getInt("Floor");
        this.cz = tag.getInt("CZ");
        this.bottom = tag.getInt("Bottom");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("CX", cx);
        tag.putInt("Floor", floor);
        tag.putInt("CZ", cz);
        tag.putInt("Bottom", bottom);
    }

    private static void put(WorldGenLevel level, BoundingBox box, BlockPos pos, BlockState state) {
        if (box.isInside(pos)) {
            // Only UPDATE_CLIENTS is passed, so no neighbour updates are made as blocks are
            // placed.
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
    }

    private BlockState oldStone(RandomSource random) {
        // Roughly 20% mossy, 20% cracked and 60% plain stone bricks.
        float r = random.nextFloat();
        if (r < 0.2F) return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        if (r < 0.4F) return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        return Blocks.STONE_BRICKS.defaultBlockState();
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // Clear the courtyard
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = 0; dy <= 6; dy++) {
                    put(level, box, p.set(cx + dx, floor + dy, cz + dz), Blocks.AIR.defaultBlockState());
                }
            }
        }
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // The shaft's 5 by 5 footprint gets no floor or fill here; the shaft step builds
                // that column itself.
                boolean shaft = Math.abs(dx) <= 2 && Math.abs(dz) <= 2;
                // Floor of old stone around the shaft
                if (!shaft) put(level, box, p.set(cx + dx, floor - 1, cz + dz), oldStone(random));
                // Fill gaps below the floor with cobblestone down to solid ground
                for (int down = 2; down <= 8; down++) {
                    p.set(cx + dx, floor - down, cz + dz);
                    // Filling stops at the box edge, so a court cut by the box may keep its gaps
                    // on the far side.
                    if (!box.isInside(p) || shaft) break;
                    BlockState s = level.getBlockState(p);
                    // Stops at the first solid, non-replaceable, dry block; fluid blocks are
                    // filled over. The fill goes at most 7 blocks deep (floor - 2 to floor - 8).
                    if (!s.isAir() && !s.canBeReplaced() && s.getFluidState().isEmpty()) break;
                    level.setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }

        // Battered walls ringing the court
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                boolean edge = Math.abs(dx) == 4 || Math.abs(dz) == 4;
                if (!edge) continue;
                // The four corner columns are polished blackstone bricks; the rest of each wall is
                // random old stone.
                boolean corner = Math.abs(dx) == 4 && Math.abs(dz) == 4;
                for (int dy = 0; dy <= 3; dy++) {
                    put(level, box, p.set(cx + dx, floor + dy, cz + dz),
                            corner ? Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState() : oldStone(random));
                }
            }
        }
        // Iron bars set into three of the walls
        put(level, box, p.set(cx - 4, floor + 2, cz), Blocks.IRON_BARS.defaultBlockState());
        // The south wall (cz + 4) gets no bars because the door is there.
        put(level, box, p.set(cx + 4, floor + 2, cz), Blocks.IRON_BARS.defaultBlockState());
        put(level, box, p.set(cx, floor + 2, cz - 4), Blocks.IRON_BARS.defaultBlockState());

        // Door in the south wall, with a cleared path outside it
        BlockState door = Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH);
        // The two door halves at floor and floor + 1 replace the wall blocks there.
        put(level, box, p.set(cx, floor, cz + DOOR_OFFSET), door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        put(level, box, p.set(cx, floor + 1, cz + DOOR_OFFSET), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        // A 3 wide, 3 deep, 3 high path outside the door is cleared.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = 5; dz <= 7; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    put(level, box, p.set(cx + dx, floor + dy, cz + dz), Blocks.AIR.defaultBlockState());
                }
                BlockState under = level.getBlockState(p.set(cx + dx, floor - 1, cz + dz));
                // Ground under the path is patched with cobblestone when it is air, replaceable or
                // fluid.
                if (under.isAir() || under.canBeReplaced() || !under.getFluidState().isEmpty()) {
                    put(level, box, p, Blocks.COBBLESTONE.defaultBlockState());
                }
            }
        }

        // Roof
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // The floor + 4 layer caps the 4-high walls across the full 9 by 9.
                put(level, box, p.set(cx + dx, floor + 4, cz + dz), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                // A 5 by 5 blackstone layer sits on top, capped by one chiseled block at floor +
                // 6.
                if (Math.abs(dx) <= 2 && Math.abs(dz) <= 2) {
                    put(level, box, p.set(cx + dx, floor + 5, cz + dz), Blocks.BLACKSTONE.defaultBlockState());
                }
            }
        }
        put(level, box, p.set(cx, floor + 6, cz), Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());

        // Fence ring around the shaft, open on the door side
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                // The gap at (0, 2) is the fence's only opening, on the door side.
                if (ring && !(dx == 0 && dz == 2)) {
                    put(level, box, p.set(cx + dx, floor, cz + dz), Blocks.NETHER_BRICK_FENCE.defaultBlockState());
                }
            }
        }
        // Standing soul lanterns go in the two back corners of the court.
        put(level, box, p.set(cx - 3, floor, cz - 3),
                Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false));
        put(level, box, p.set(cx + 3, floor, cz - 3),
                Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false));
        // Cobwebs in two corners under the roof
        put(level, box, p.set(cx - 3, floor + 3, cz + 3), Blocks.COBWEB.defaultBlockState());
        put(level, box, p.set(cx + 3, floor + 3, cz - 3), Blocks.COBWEB.defaultBlockState());

        // Nether-brick shaft with a ladder, reaching down to the portal
        for (int y = floor - 1; y >= bottom + 1; y--) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    boolean wall = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    p.set(cx + dx, y, cz + dz);
                    if (wall) {
                        // Lights appear at depths 6, 18, 30 and so on, on the east and west wall
                        // middles (dz = 0). Cracked bricks appear at depths 3, 10, 17 on the north
                        // and south middles (dx = 0). The two patterns fall on different cells and
                        // never compete.
                        boolean light = (floor - y) % 12 == 6 && dz == 0;
                        put(level, box, p, light ? Blocks.SHROOMLIGHT.defaultBlockState()
                                : (floor - y) % 7 == 3 && dx == 0 ? Blocks.CRACKED_NETHER_BRICKS.defaultBlockState()
                                : Blocks.NETHER_BRICKS.defaultBlockState());
                    } else if (y > bottom + 2) {
                        put(level, box, p, Blocks.AIR.defaultBlockState());
                    }
                }
            }
            if (y > bottom + 2) {
                // A south-facing ladder at cz - 1 rests against the north shaft wall at cz - 2; it
                // is placed after the interior is cleared, so it is not erased.
                put(level, box, p.set(cx, y, cz - 1), Blocks.LADDER.defaultBlockState()
                        .setValue(LadderBlock.FACING, Direction.SOUTH));
            }
        }
        // Obsidian floor at the bottom with the portal laid on it
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Obsidian fills the shaft's inner 3 by 3 at bottom + 1, and portal blocks fill
                // the layer above it; y = bottom is left as it was.
                put(level, box, p.set(cx + dx, bottom + 1, cz + dz), Blocks.OBSIDIAN.defaultBlockState());
                put(level, box, p.set(cx + dx, bottom + 2, cz + dz),
                        WaywardBlocks.HELL_PORTAL.get().defaultBlockState());
            }
        }
    }
}
