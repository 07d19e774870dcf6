// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: only what WaywardCraft uses.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

import org.jetbrains.annotations.Nullable;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    @Nullable
    private final Structure structure;
    private final PiecesContainer pieceContainer;
    private final ChunkPos chunkPos;
    private int references;
    @Nullable
    private BoundingBox cachedBoundingBox;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    /**
     * Minecraft passes the pieces' box through the structure's adjustBoundingBox before caching
     * it; this stub caches the combined box unchanged.
     */
    public BoundingBox getBoundingBox() {
        if (cachedBoundingBox == null) cachedBoundingBox = pieceContainer.calculateBoundingBox();
        return cachedBoundingBox;
    }

    public boolean isValid() {
        return !pieceContainer.isEmpty();
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    @Nullable
    public Structure getStructure() {
        return structure;
    }

    public List<StructurePiece> getPieces() {
        return pieceContainer.pieces();
    }

    public int getReferences() {
        return references;
    }

    public void addReference() {
        references++;
    }
}
