package io.github.gartetec.waywardcraft.hell;

import com.mojang.serialization.MapCodec;

import io.github.gartetec.waywardcraft.registry.WaywardStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The overworld hell gate: a ruined court on the surface at the chunk centre, with a shaft
 * reaching {@link #DEPTH} blocks down (never below five above the world's floor) to the portal.
 */
public class HellGateStructure extends Structure {
    public static final MapCodec<HellGateStructure> CODEC = simpleCodec(HellGateStructure::new);
    private static final int DEPTH = 40;

    public HellGateStructure(StructureSettings settings) { super(settings); }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        ChunkPos c = ctx.chunkPos();
        int x = c.getMiddleBlockX(), z = c.getMiddleBlockZ();
        // The first free block above the generated surface is the court's floor level.
        int floor = ctx.chunkGenerator().getFirstFreeHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                ctx.heightAccessor(), ctx.randomState());
        int bottom = Math.max(ctx.heightAccessor().getMinBuildHeight() + 5, floor - DEPTH);
        return Optional.of(new GenerationStub(new BlockPos(x, floor, z),
                b -> b.addPiece(new HellGatePiece(x, floor, z, bottom))));
    }

    @Override public StructureType<?> type() { return WaywardStructures.HELL_GATE.get(); }
}
