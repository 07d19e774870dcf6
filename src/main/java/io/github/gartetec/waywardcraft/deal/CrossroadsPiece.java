/*
 * Lays down a worldgen crossroads: a plus of two-wide dirt tracks, each arm reaching eight blocks
 * out from a centre column, and one persistent crossroads demon spawned at the crossing. The
 * centre is the piece's only state; it is saved under CX, CY and CZ and read back by the tag
 * constructor, so both must use the same keys. postProcess runs for each chunk the piece touches,
 * and every block write and the spawn are gated on that chunk's box, so each column is handled by
 * the chunk that holds it.
 */
package io.github.gartetec.waywardcraft.deal;

import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The crossroads: four paths through open land, a trodden middle, and a
 * demon standing in the middle of it.
 */
public class CrossroadsPiece extends StructurePiece {

    /** Half-length of each arm. */
    private static final int ARM = 8;

    private final int cx;
    private final int cy;
    private final int cz;

    /**
     * The box reaches one block past each arm and six blocks above and below the centre height:
     * for a centre of (100, 64, 200) it spans x 91..109, y 58..70 and z 191..209.
     */
    public CrossroadsPiece(int cx, int cy, int cz) {
        super(WaywardStructures.CROSSROADS_PIECE.get(), 0,
            new BoundingBox(cx - ARM - 1, cy - 6, cz - ARM - 1,
                cx + ARM + 1, cy + 6, cz + ARM + 1));
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        // Sets rotation and mirror to none, so the piece is placed exactly as given.
        setOrientation(null);
    }

    public CrossroadsPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        // The parent constructor restores the shared piece fields, such as the bounding box, from
        // the tag; only the centre is read here.
        super(WaywardStructures.CROSSROADS_PIECE.get(), tag);
        this.cx = tag.getInt("CX");
        this.cy = tag.getInt("CY");
        this.cz = tag.getInt("CZ");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("CX", cx);
        tag.putInt("CY", cy);
        tag.putInt("CZ", cz);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
        RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        // Four arms, two blocks wide, out from the centre.
        for (int d = -ARM; d <= ARM; d++) {
            // The centre 2x2 is visited by both arms; a cell already turned to dirt path is
            // skipped the second time, since dirt path is not in the soil list, but one that
            // rolled coarse dirt is rolled again.
            for (int w = 0; w <= 1; w++) {
                path(level, box, random, cx + d, cz + w);
                path(level, box, random, cx + w, cz + d);
            }
        }

        // The demon stands in the middle, spawned only by the chunk that holds it.
        BlockPos middle = new BlockPos(cx,
            level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz), cz);
        // The surface height is looked up in every chunk, but only the chunk whose box holds the
        // middle goes on to spawn, so the demon is not added once per chunk.
        if (!box.isInside(middle)) {
            return;
        }
        HumanEntity demon = WaywardEntities.HUMAN_CROSSROADS_DEMON.get().create(level.getLevel());
        if (demon == null) {
            return;
        }
        // Adding 1.0 to x and z puts the demon on the corner shared by the four centre columns,
        // the middle of the two-wide crossing, facing a random direction.
        demon.moveTo(middle.getX() + 1.0, middle.getY(), middle.getZ() + 1.0,
            random.nextFloat() * 360f, 0f);
        demon.finalizeSpawn(level, level.getCurrentDifficultyAt(middle),
            MobSpawnType.STRUCTURE, null);
        // Keeps the structure's demon from despawning.
        demon.setPersistenceRequired();
        level.addFreshEntityWithPassengers(demon);
    }

    private static void path(WorldGenLevel level, BoundingBox box, RandomSource random, int x, int z) {
        // One below the heightmap is the topmost solid, non-leaf block of the column.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos ground = new BlockPos(x, top, z);
        if (!box.isInside(ground)) {
            return;
        }
        BlockState s = level.getBlockState(ground);
        // Only soil becomes track; stone, sand, water and anything else stay as they are, so an
        // arm simply breaks off where the ground changes.
        if (!s.is(Blocks.GRASS_BLOCK) && !s.is(Blocks.DIRT) && !s.is(Blocks.PODZOL)
            && !s.is(Blocks.COARSE_DIRT) && !s.is(Blocks.MYCELIUM)
            && !s.is(Blocks.ROOTED_DIRT) && !s.is(Blocks.MOSS_BLOCK)) {
            return;
        }
        // A track, not a road: mostly dirt path, with some coarse dirt mixed in.
        level.setBlock(ground,
            random.nextFloat() < 0.12f ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.DIRT_PATH.defaultBlockState(),
            Block.UPDATE_CLIENTS);
        BlockPos above = ground.above();
        BlockState up = level.getBlockState(above);
        // Clears replaceable cover such as grass or snow layers off the new track; solid blocks
        // above are left alone.
        if (!up.isAir() && up.canBeReplaced()) {
            level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
