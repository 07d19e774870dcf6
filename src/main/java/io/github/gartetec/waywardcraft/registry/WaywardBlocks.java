/*
 * Declares the mod's blocks, each as a supplier queued on one deferred register and built when the
 * block registry event fires after register is given the mod event bus. The properties chosen here
 * set gameplay rules for each block. The Ender Construct relay has hardness 5, blast resistance
 * 1200 and a constant light level of 7 in every state. The wall skull takes its drops from the
 * standing skull's loot table through lootFrom, which reads the REMAINS holder lazily. Pistons
 * destroy the body remains, limbs and flesh blocks, and the three flesh-family blocks drop
 * nothing. Other classes read these holders, for example WaywardBlockEntities when it builds its
 * types.
 */
package io.github.gartetec.waywardcraft.registry;

import io.github.gartetec.waywardcraft.block.LimbBlock;
import io.github.gartetec.waywardcraft.block.MagicCircleBlock;
import io.github.gartetec.waywardcraft.block.RemainsBlock;
import io.github.gartetec.waywardcraft.block.RemainsBodyBlock;
import io.github.gartetec.waywardcraft.block.RemainsWallSkullBlock;
import io.github.gartetec.waywardcraft.block.SaltBarrierBoundaryBlock;
import io.github.gartetec.waywardcraft.block.SaltLineBlock;
import io.github.gartetec.waywardcraft.block.WingStainBlock;
import io.github.gartetec.waywardcraft.flesh.FleshBlock;
import io.github.gartetec.waywardcraft.flesh.FleshPartBlock;
import io.github.gartetec.waywardcraft.hell.HellPortalBlock;
import io.github.gartetec.waywardcraft.magic.CircleType;
import io.github.gartetec.waywardcraft.purgatory.PurgatoryGateBlock;
import io.github.gartetec.waywardcraft.storage.EnderRelayBlock;

import net.minecraft.util.ColorRGBA;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block registry. Block items are registered separately in {@link WaywardItems}.
 */
public final class WaywardBlocks {

    private WaywardBlocks() {
    }

    /**
     * DeferredRegister.Blocks lets register take either a Properties-to-block function or a plain
     * supplier. The suppliers passed below are called only once, during registration, so each
     * returns a new block instance.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("waywardcraft");

    /** Relay block for the Ender Construct — see {@link EnderRelayBlock}. */
    public static final DeferredBlock<EnderRelayBlock> ENDER_RELAY = BLOCKS.register("ender_construct_relay",
            () -> new EnderRelayBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(5.0F, 1200.0F)
                    .sound(SoundType.STONE)
                    .lightLevel(s -> 7)));

    /** A placeable line of salt. */
    public static final DeferredBlock<SaltLineBlock> SALT_LINE =
            BLOCKS.register("salt_line", SaltLineBlock::new);

    /** Standing skull remains. */
    public static final DeferredBlock<RemainsBlock> REMAINS =
            BLOCKS.register("remains", () -> new RemainsBlock(BlockBehaviour.Properties.of()
                    .strength(1.0F)
                    .noOcclusion()));

    /** Wall-mounted remains — uses the standing skull's loot. */
    public static final DeferredBlock<RemainsWallSkullBlock> REMAINS_WALL =
            BLOCKS.register("remains_wall", () -> new RemainsWallSkullBlock(BlockBehaviour.Properties.of()
                    .strength(1.0F)
                    .noOcclusion()
                    .lootFrom(REMAINS)));

    /** Floor variant of the body remains. */
    public static final DeferredBlock<RemainsBodyBlock.Floor> REMAINS_BODY =
            BLOCKS.register("remains_body", () -> new RemainsBodyBlock.Floor(BlockBehaviour.Properties.of()
                    .strength(1.0F)
                    .noOcclusion()
                    .sound(SoundType.BONE_BLOCK)
                    .pushReaction(PushReaction.DESTROY)));

    /** Wall variant of {@link #REMAINS_BODY}; has no collision. */
    public static final DeferredBlock<RemainsBodyBlock.Wall> REMAINS_BODY_WALL =
            BLOCKS.register("remains_body_wall", () -> new RemainsBodyBlock.Wall(BlockBehaviour.Properties.of()
                    .strength(1.0F)
                    .noOcclusion()
                    .noCollission()
                    .sound(SoundType.BONE_BLOCK)
                    .pushReaction(PushReaction.DESTROY)));

    /** Limb marker block; no collision and no loot table. */
    public static final DeferredBlock<LimbBlock> LIMBS =
            BLOCKS.register("limbs", () -> new LimbBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(0.3F)
                    .noOcclusion()
                    .noCollission()
                    .dynamicShape()
                    .forceSolidOn()
                    .noLootTable()
                    .sound(SoundType.SLIME_BLOCK)
                    .pushReaction(PushReaction.DESTROY)));

    /** Flesh block. See {@link FleshBlock}. */
    public static final DeferredBlock<FleshBlock> FLESH =
            BLOCKS.register("flesh", () -> new FleshBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(0.3F)
                    .noOcclusion()
                    .dynamicShape()
                    .forceSolidOn()
                    .noLootTable()
                    .sound(SoundType.SLIME_BLOCK)
                    .pushReaction(PushReaction.DESTROY)));

    /**
     * Same properties as FLESH. LIMBS differs only by noCollission, so flesh blocks keep collision
     * and limbs do not. forceSolidOn makes these non-occluding, dynamic-shape blocks count as
     * solid anyway, and noLootTable means breaking them drops nothing.
     */
    public static final DeferredBlock<FleshPartBlock> FLESH_PART =
            BLOCKS.register("flesh_part", () -> new FleshPartBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(0.3F)
                    .noOcclusion()
                    .dynamicShape()
                    .forceSolidOn()
                    .noLootTable()
                    .sound(SoundType.SLIME_BLOCK)
                    .pushReaction(PushReaction.DESTROY)));

    /** Boundary block of a salt barrier. */
    public static final DeferredBlock<SaltBarrierBoundaryBlock> SALT_BARRIER =
            BLOCKS.register("salt_barrier_boundary", SaltBarrierBoundaryBlock::new);

    /** Crushed salt — sand-like pile (gravity-affected). */
    public static final DeferredBlock<Block> SALT_BLOCK = BLOCKS.register("salt_block",
            () -> new ColoredFallingBlock(new ColorRGBA(0xE0E0E0), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(0.6F)
                    .sound(SoundType.SAND)));

    /** Rock salt ore. */
    public static final DeferredBlock<Block> ROCK_SALT_ORE = BLOCKS.register("rock_salt_ore",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(2.5F)
                    .requiresCorrectToolForDrops()));

    /** Deepslate rock salt ore. */
    public static final DeferredBlock<Block> DEEPSLATE_ROCK_SALT_ORE = BLOCKS.register("deepslate_rock_salt_ore",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(3.5F)
                    .requiresCorrectToolForDrops()));

    /** Raw rock salt storage block. */
    public static final DeferredBlock<Block> RAW_ROCK_SALT_BLOCK = BLOCKS.register("raw_rock_salt_block",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(2.5F)
                    .sound(SoundType.SAND)));

    // ---- Herbs ----

    /** A flower-like herb with the given map color. */
    private static FlowerBlock herb(MapColor color) {
        // Every herb is a FlowerBlock with the same settings apart from map colour. It carries
        // Saturation with a duration of 0 as its suspicious-stew effect, and it has no collision
        // and breaks instantly. It is offset at random on X and Z per position like grass, and
        // pistons destroy it.
        return new FlowerBlock(MobEffects.SATURATION, 0, BlockBehaviour.Properties.of()
                .mapColor(color)
                .noCollission()
                .instabreak()
                .sound(SoundType.GRASS)
                .offsetType(BlockBehaviour.OffsetType.XZ)
                .pushReaction(PushReaction.DESTROY));
    }

    /**
     * herb runs inside the supplier rather than at class load, so each herb gets its own block
     * instance and is built at registration time.
     */
    public static final DeferredBlock<FlowerBlock> SAFFRON = BLOCKS.register("saffron",
            () -> herb(MapColor.COLOR_PURPLE));

    public static final DeferredBlock<FlowerBlock> SKUNK_CABBAGE = BLOCKS.register("skunk_cabbage",
            () -> herb(MapColor.COLOR_GREEN));

    public static final DeferredBlock<FlowerBlock> TRILLIUM = BLOCKS.register("trillium",
            () -> herb(MapColor.SNOW));

    /** Magic circles, one block per circle type. */
    public static final DeferredBlock<MagicCircleBlock> DEVILS_TRAP =
            BLOCKS.register("devils_trap", () -> new MagicCircleBlock(
                    CircleType.DEVILS_TRAP));
    /**
     * Each of the four circle blocks is a separate block fixed to one CircleType. All four share
     * the single MAGIC_CIRCLE block entity type in WaywardBlockEntities, so a fifth circle type
     * needs both a block here and an entry in that builder.
     */
    public static final DeferredBlock<MagicCircleBlock> ANGELS_TRAP =
            BLOCKS.register("angels_trap", () -> new MagicCircleBlock(
                    CircleType.ANGELS_TRAP));
    public static final DeferredBlock<MagicCircleBlock> CELTIC_TRAP =
            BLOCKS.register("celtic_trap", () -> new MagicCircleBlock(
                    CircleType.CELTIC_TRAP));
    public static final DeferredBlock<MagicCircleBlock> FAIRY_TRAP =
            BLOCKS.register("fairy_trap", () -> new MagicCircleBlock(
                    CircleType.FAIRY_TRAP));

    /**
     * A bare constructor reference means the block's properties are set inside its own class, not
     * here; the same is true for the purgatory gate, the hell portal, the salt line and the salt
     * barrier boundary.
     */
    public static final DeferredBlock<WingStainBlock>
            WING_STAIN = BLOCKS.register("wing_stain",
                    WingStainBlock::new);

    public static final DeferredBlock<PurgatoryGateBlock>
            PURGATORY_GATE = BLOCKS.register("purgatory_gate",
                    PurgatoryGateBlock::new);

    public static final DeferredBlock<HellPortalBlock> HELL_PORTAL =
            BLOCKS.register("hell_portal", HellPortalBlock::new);

    /**
     * Must be called with the mod event bus before anything calls get() on these holders.
     * WaywardBlockEntities reads several of them inside its own suppliers.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
