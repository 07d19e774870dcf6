// Stand-in for Minecraft's net.minecraft.server.commands.PlaceCommand: "/place structure <id>" only, at the source's chunk.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class PlaceCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("place").requires(s -> s.hasPermission(2))
                .then(Commands.literal("structure").then(Commands.argument("structure", ResourceLocationArgument.id())
                        .executes(ctx -> placeStructure(ctx.getSource(), ResourceLocationArgument.getId(ctx, "structure"))))));
    }

    /** Generates the structure's start in the source's chunk, as world generation would, and places every piece. */
    private static int placeStructure(CommandSourceStack source, ResourceLocation id) {
        ServerLevel level = source.getLevel();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(id);
        if (structure == null) {
            source.sendFailure(Component.literal("There is no structure with type \"" + id + "\""));
            return 0;
        }
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        ChunkPos chunk = new ChunkPos(BlockPos.containing(source.getPosition()));
        StructureStart start = structure.generate(new Structure.GenerationContext(level.registryAccess(), generator,
                level.getChunkSource().randomState(), chunk, level, level.getSeed()));
        if (!start.isValid()) {
            source.sendFailure(Component.literal("Failed to place structure"));
            return 0;
        }
        BoundingBox box = start.getBoundingBox();
        RandomSource random = RandomSource.create(level.getSeed());
        // Unlike Minecraft, which places the start chunk by chunk with each chunk's own box, each
        // piece is post-processed once over the whole box, and no position argument is accepted.
        for (StructurePiece piece : start.getPieces()) {
            piece.postProcess(level, new StructureManager(level), generator, random, box, chunk, box.getCenter());
        }
        level.getChunk(chunk.x, chunk.z).setStartForStructure(structure, start);
        source.sendSuccess(() -> Component.literal("Generated structure \"" + id + "\" at " + chunk.getMiddleBlockX() + ", " + chunk.getMiddleBlockZ()), true);
        return 1;
    }
}
