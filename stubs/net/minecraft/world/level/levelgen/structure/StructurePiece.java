// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece: only what WaywardCraft uses.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

import org.jetbrains.annotations.Nullable;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    @Nullable
    private Direction orientation;
    private final StructurePieceType type;
    protected int genDepth;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getInt("GD"), tag.contains("BB")
                ? box(tag.getIntArray("BB")) : new BoundingBox(0, 0, 0, 0, 0, 0));
        // The orientation number is the direction's ordinal in this stub, not Minecraft's
        // horizontal 2D data value, and anything outside 0 to 5 gives null.
        int o = tag.getInt("O");
        setOrientation(o < 0 || o >= 6 ? null : Direction.values()[o]);
    }

    private static BoundingBox box(int[] a) {
        return a.length == 6 ? new BoundingBox(a[0], a[1], a[2], a[3], a[4], a[5]) : new BoundingBox(0, 0, 0, 0, 0, 0);
    }

    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("GD", genDepth);
        tag.putIntArray("BB", new int[]{boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(),
                boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ()});
        tag.putInt("O", orientation == null ? -1 : orientation.ordinal());
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                     RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot);

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public int getGenDepth() {
        return genDepth;
    }

    @Nullable
    public Direction getOrientation() {
        return orientation;
    }

    /**
     * Only stores the direction in this stub; Minecraft also derives the piece's mirror and
     * rotation from it.
     */
    public void setOrientation(@Nullable Direction orientation) {
        this.orientation = orientation;
    }

    public StructurePieceType getType() {
        return type;
    }
}
