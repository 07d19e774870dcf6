package io.github.gartetec.waywardcraft.hell;

import com.mojang.serialization.MapCodec;

import io.github.gartetec.waywardcraft.registry.WaywardStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Old Hell's return gate. Placed at the chunk centre on the lowest solid floor between y 40 and 110
 * that has three blocks of air above it, or at y 70 if there is none.
 */
public class HellHellGateStructure extends Structure {
    public static final MapCodec<HellHellGateStructure> CODEC = simpleCodec(HellHellGateStructure::new);
    private static final int LOWEST = 40, HIGHEST = 110, FALLBACK = 70;

    public HellHellGateStructure(StructureSettings settings) { super(settings); }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        ChunkPos c = ctx.chunkPos();
        int x = c.getMiddleBlockX(), z = c.getMiddleBlockZ();
        // Stand on the lowest solid, dry floor with three blocks of air above it.
        NoiseColumn col = ctx.chunkGenerator().getBaseColumn(x, z, ctx.heightAccessor(), ctx.randomState());
        // With no match the gate is still placed at y 70. The piece supplies its own floor and
        // headroom.
        int floor = FALLBACK;
        // Scans upward, so the first hit is the lowest. The reads reach y 112.
        for (int y = LOWEST; y <= HIGHEST; y++)
            if (solid(col.getBlock(y - 1)) && open(col.getBlock(y)) && open(col.getBlock(y + 1)) && open(col.getBlock(y + 2))) { floor = y; break; }
        final int f = floor;
        // Always returns a stub, so every chunk that structure placement picks gets a gate.
        return Optional.of(new GenerationStub(new BlockPos(x, f, z),
                b -> b.addPiece(new HellHellGatePiece(x, f, z))));
    }

    /**
     * Waterlogged or fluid blocks do not count as solid floor.
     */
    private static boolean solid(BlockState s) { return !s.isAir() && s.getFluidState().isEmpty(); }
    private static boolean open(BlockState s) { return s.isAir(); }

    @Override public StructureType<?> type() { return WaywardStructures.HELL_HELL_GATE.get(); }
}
