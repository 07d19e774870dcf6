// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: only what WaywardCraft uses.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** A codec that builds the structure from default settings; nothing is read from data here. */
    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return MapCodec.unit(() -> factory.apply(new StructureSettings(HolderSet.empty())));
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    /** Where a start of this structure goes in the context's chunk, and its pieces; empty when none. */
    public StructureStart generate(GenerationContext context) {
        // Minecraft first checks the biome at the stub's position against the structure's biomes;
        // this stub takes any point found.
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isPresent()) {
            StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
            // The reference count is fixed at 0 here, where Minecraft passes on the count it was
            // given.
            StructureStart start = new StructureStart(this, context.chunkPos(), 0, builder.build());
            if (start.isValid()) return start;
        }
        return StructureStart.INVALID_START;
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    public record StructureSettings(HolderSet<Biome> biomes) {
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, RandomState randomState,
                                    ChunkPos chunkPos, LevelHeightAccessor heightAccessor, long seed) {
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}
