/*
 * Registers the block entity types and binds each one to the blocks that may carry it. Each type
 * is built lazily from a supplier that reads block holders from WaywardBlocks. Those suppliers
 * only run after register hands TYPES to the mod event bus, during registration. Several fields
 * list more than one block, so variants such as the standing and the wall skull share one type and
 * one block entity class. A block entity type accepts only the blocks it was built with, so a new
 * variant block must be added to the matching builder.
 */
package io.github.gartetec.waywardcraft.registry;

import io.github.gartetec.waywardcraft.block.LimbBlockEntity;
import io.github.gartetec.waywardcraft.block.RemainsBodyBlockEntity;
import io.github.gartetec.waywardcraft.block.RemainsSkullBlockEntity;
import io.github.gartetec.waywardcraft.flesh.FleshBlockEntity;
import io.github.gartetec.waywardcraft.hell.HellPortalBlockEntity;
import io.github.gartetec.waywardcraft.magic.MagicCircleBlockEntity;
import io.github.gartetec.waywardcraft.storage.EnderRelayBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Block entity registration. */
public final class WaywardBlockEntities {

    private WaywardBlockEntities() {
    }

    /**
     * Deferred register for the "waywardcraft" namespace; the entries below are only queued here
     * and get their values during the registry event.
     */
    private static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "waywardcraft");

    /** Shared by the standing and the wall skull. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RemainsSkullBlockEntity>> REMAINS =
            TYPES.register("remains", () -> BlockEntityType.Builder.of(RemainsSkullBlockEntity::new,
                            WaywardBlocks.REMAINS.get(), WaywardBlocks.REMAINS_WALL.get())
                    .build(null));

    /** Shared by the floor and the wall body remains. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RemainsBodyBlockEntity>> REMAINS_BODY =
            TYPES.register("remains_body", () -> BlockEntityType.Builder.of(RemainsBodyBlockEntity::new,
                            WaywardBlocks.REMAINS_BODY.get(), WaywardBlocks.REMAINS_BODY_WALL.get())
                    .build(null));

    /**
     * The null passed to build is the data-fixer type, so these block entities get no data-fixer
     * schema; the same holds for every type here.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LimbBlockEntity>> LIMBS =
            TYPES.register("limbs", () -> BlockEntityType.Builder.of(LimbBlockEntity::new, WaywardBlocks.LIMBS.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FleshBlockEntity>> FLESH =
            TYPES.register("flesh", () -> BlockEntityType.Builder.of(FleshBlockEntity::new, WaywardBlocks.FLESH.get())
                    .build(null));

    /** All four magic circles share one block entity type. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MagicCircleBlockEntity>>
            MAGIC_CIRCLE = TYPES.register("magic_circle", () -> BlockEntityType.Builder.of(
                            MagicCircleBlockEntity::new,
                            WaywardBlocks.DEVILS_TRAP.get(), WaywardBlocks.ANGELS_TRAP.get(),
                            WaywardBlocks.CELTIC_TRAP.get(), WaywardBlocks.FAIRY_TRAP.get())
                    .build(null));

    /**
     * Each single-block type reads its block with get() inside the supplier, which only works once
     * that block holder has been bound during block registration.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HellPortalBlockEntity>>
            HELL_PORTAL = TYPES.register("hell_portal", () -> BlockEntityType.Builder.of(
                            HellPortalBlockEntity::new,
                            WaywardBlocks.HELL_PORTAL.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EnderRelayBlockEntity>>
            ENDER_RELAY = TYPES.register("ender_construct_relay", () -> BlockEntityType.Builder.of(
                            EnderRelayBlockEntity::new,
                            WaywardBlocks.ENDER_RELAY.get())
                    .build(null));

    /**
     * Must be called with the mod event bus; until then every holder in this class is unbound and
     * calling get() on it fails.
     */
    public static void register(IEventBus modEventBus) {
        TYPES.register(modEventBus);
    }
}
