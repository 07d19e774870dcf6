/*
 * Registers procedural structures through two deferred registers, one for structure types and one
 * for structure piece types, both in the waywardcraft namespace. Each of the three structures,
 * hell gate, crossroads and hell-in-hell gate, gets a type and a piece type under the same id. A
 * type entry only exposes the structure class's CODEC, through which the world generator reads and
 * writes structure definitions. A piece entry rebuilds a saved piece from its NBT tag alone,
 * passing null as the first constructor argument. register() must attach both registers to the mod
 * bus, or the types and pieces stay unregistered.
 */
package io.github.gartetec.waywardcraft.registry;

import io.github.gartetec.waywardcraft.deal.CrossroadsPiece;
import io.github.gartetec.waywardcraft.deal.CrossroadsStructure;
import io.github.gartetec.waywardcraft.hell.HellGatePiece;
import io.github.gartetec.waywardcraft.hell.HellGateStructure;
import io.github.gartetec.waywardcraft.hell.HellHellGatePiece;
import io.github.gartetec.waywardcraft.hell.HellHellGateStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * WaywardCraft 的程序化结构注册表。
 * <p>
 * 每个结构注册一个 {@link StructureType} 和一个对应的 {@link StructurePieceType}。
 *
 * @see HellGateStructure
 * @see HellGatePiece
 * @see HellHellGateStructure
 * @see HellHellGatePiece
 * @see CrossroadsStructure
 * @see CrossroadsPiece
 */
public final class WaywardStructures {

    private WaywardStructures() {}

    /**
     * In the type entries, the outer lambda is the register's supplier and the inner lambda is the
     * StructureType itself, whose single method returns the codec.
     */
    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "waywardcraft");

    /**
     * Piece entries are cast to ContextlessType because a one-argument lambda taking only the tag
     * needs that sub-interface as its target. The full StructurePieceType method also takes a
     * context argument.
     */
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "waywardcraft");

    /** 地狱门 */
    public static final DeferredHolder<StructureType<?>, StructureType<HellGateStructure>> HELL_GATE =
            TYPES.register("hell_gate", () -> () -> HellGateStructure.CODEC);

    /** 结构件 id {@code waywardcraft:hell_gate}，从 NBT 读取。 */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> HELL_GATE_PIECE =
            PIECES.register("hell_gate", () -> (StructurePieceType.ContextlessType) tag -> new HellGatePiece(null, tag));

    /** 路口祭坛 */
    public static final DeferredHolder<StructureType<?>, StructureType<CrossroadsStructure>> CROSSROADS =
            TYPES.register("crossroads", () -> () -> CrossroadsStructure.CODEC);

    /** 结构件 id {@code waywardcraft:crossroads}，从 NBT 读取。 */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> CROSSROADS_PIECE =
            PIECES.register("crossroads", () -> (StructurePieceType.ContextlessType) tag -> new CrossroadsPiece(null, tag));

    /** 地狱维度内的地狱门 */
    public static final DeferredHolder<StructureType<?>, StructureType<HellHellGateStructure>> HELL_HELL_GATE =
            TYPES.register("hell_hell_gate", () -> () -> HellHellGateStructure.CODEC);

    /**
     * Like the other pieces, this id is loaded from NBT alone with a null first argument, here for
     * the gate structure inside hell.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> HELL_HELL_GATE_PIECE =
            PIECES.register("hell_hell_gate", () -> (StructurePieceType.ContextlessType) tag -> new HellHellGatePiece(null, tag));

    /**
     * Both calls are needed; attaching only TYPES would register the structures while leaving
     * their piece ids unregistered, so saved pieces could not be loaded.
     */
    public static void register(IEventBus eventBus) {
        TYPES.register(eventBus);
        PIECES.register(eventBus);
    }
}
