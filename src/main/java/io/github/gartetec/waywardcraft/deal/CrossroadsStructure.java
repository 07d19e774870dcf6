/*
 * Places one crossroads piece in each chunk it is given: findGenerationPoint takes the middle
 * block column of the chunk, asks the chunk generator for the first free height there, and returns
 * a stub whose builder adds a CrossroadsPiece at that point.
 */
package io.github.gartetec.waywardcraft.deal;

import com.mojang.serialization.MapCodec;

import io.github.gartetec.waywardcraft.registry.WaywardStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** A crossroads on open land, at the chunk centre on the surface. */
public class CrossroadsStructure extends Structure {
    /**
     * simpleCodec reads and writes only the shared structure settings, so the structure has no
     * options of its own.
     */
    public static final MapCodec<CrossroadsStructure> CODEC = simpleCodec(CrossroadsStructure::new);

    public CrossroadsStructure(StructureSettings settings) { super(settings); }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        ChunkPos c = ctx.chunkPos();
        int x = c.getMiddleBlockX(), z = c.getMiddleBlockZ();
        // The first free height is just above the top block that the world-generation surface
        // heightmap counts, so the piece stands on the surface rather than inside it.
        int y = ctx.chunkGenerator().getFirstFreeHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                ctx.heightAccessor(), ctx.randomState());
        return Optional.of(new GenerationStub(new BlockPos(x, y, z),
                b -> b.addPiece(new CrossroadsPiece(x, y, z))));
    }

    @Override public StructureType<?> type() { return WaywardStructures.CROSSROADS.get(); }
}
