// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only what WaywardCraft uses.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ColorRGBA;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks, put into BuiltInRegistries.BLOCK when this class loads. */
public class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    /**
     * A plain Block here, so its random ticks do nothing; Minecraft's grass block spreads onto
     * nearby dirt.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().randomTicks().strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new Block(BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    /**
     * A plain Block here; Minecraft's mycelium spreads onto nearby dirt.
     */
    public static final Block MYCELIUM = register("mycelium", new Block(BlockBehaviour.Properties.of().randomTicks().strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(BlockBehaviour.Properties.of().strength(0.65F).sound(SoundType.GRASS)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().replaceable().noCollission().strength(100.0F).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of().replaceable().noCollission().randomTicks().strength(100.0F).lightLevel(s -> 15).noLootTable().liquid()));
    public static final Block SAND = register("sand", new ColoredFallingBlock(new ColorRGBA(14406560), BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.SAND)));
    /**
     * A plain Block here, so it does not fall; Minecraft's gravel is a falling block like sand.
     */
    public static final Block GRAVEL = register("gravel", new Block(BlockBehaviour.Properties.of().strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block COBWEB = register("cobweb", new WebBlock(BlockBehaviour.Properties.of().noCollission().requiresCorrectToolForDrops().strength(4.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block SHORT_GRASS = register("short_grass", new TallGrassBlock(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XYZ).pushReaction(PushReaction.DESTROY)));
    public static final Block FERN = register("fern", new TallGrassBlock(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XYZ).pushReaction(PushReaction.DESTROY)));
    public static final Block TALL_GRASS = register("tall_grass", new TallGrassBlock(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    /**
     * A TallGrassBlock here; Minecraft's wither rose is its own block that gives wither to living
     * entities inside it.
     */
    public static final Block WITHER_ROSE = register("wither_rose", new TallGrassBlock(BlockBehaviour.Properties.of().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    public static final Block POPPY = register("poppy", new FlowerBlock(net.minecraft.world.effect.MobEffects.NIGHT_VISION, 5.0F, BlockBehaviour.Properties.of().noCollission().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY)));
    /**
     * TallGrassBlock here, unlike Minecraft's MushroomBlock, which spreads and can grow into a
     * huge mushroom with bone meal.
     */
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new TallGrassBlock(BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block RED_MUSHROOM = register("red_mushroom", new TallGrassBlock(BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final Block LADDER = register("ladder", new LadderBlock(BlockBehaviour.Properties.of().forceSolidOn().strength(0.4F).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(BlockBehaviour.Properties.of().replaceable().forceSolidOn().randomTicks().strength(0.1F).requiresCorrectToolForDrops().sound(SoundType.SNOW).pushReaction(PushReaction.DESTROY)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(0.2F).sound(SoundType.SNOW)));
    /**
     * A plain Block here, so it neither grows nor hurts entities, as Minecraft's CactusBlock does.
     */
    public static final Block CACTUS = register("cactus", new Block(BlockBehaviour.Properties.of().randomTicks().strength(0.4F).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));
    public static final Block CLAY = register("clay", new Block(BlockBehaviour.Properties.of().strength(0.6F).sound(SoundType.GRAVEL)));
    /**
     * TallGrassBlock here, so it does not grow upward as Minecraft's SugarCaneBlock does.
     */
    public static final Block SUGAR_CANE = register("sugar_cane", new TallGrassBlock(BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block PUMPKIN = register("pumpkin", new Block(BlockBehaviour.Properties.of().strength(1.0F).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block MELON = register("melon", new Block(BlockBehaviour.Properties.of().strength(1.0F).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    /**
     * A plain Block with no connection states; Minecraft's iron bars are an IronBarsBlock that
     * links to neighbours.
     */
    public static final Block IRON_BARS = register("iron_bars", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block NETHER_BRICKS = register("nether_bricks", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block CRACKED_NETHER_BRICKS = register("cracked_nether_bricks", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    /**
     * A plain Block without connection properties; Minecraft's nether brick fence is a FenceBlock.
     */
    public static final Block NETHER_BRICK_FENCE = register("nether_brick_fence", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block END_STONE = register("end_stone", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 9.0F)));
    public static final Block DARK_OAK_DOOR = register("dark_oak_door", new DoorBlock(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion().sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    /**
     * A plain Block here, so it does not hurt entities standing on it as Minecraft's MagmaBlock
     * does.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().lightLevel(s -> 3).strength(0.5F)));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.8F)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(BlockBehaviour.Properties.of().randomTicks().noCollission().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    /**
     * TallGrassBlock here; Minecraft uses BambooStalkBlock, which has age, leaf and stage states
     * and grows.
     */
    public static final Block BAMBOO = register("bamboo", new TallGrassBlock(BlockBehaviour.Properties.of().forceSolidOn().randomTicks().instabreak().strength(1.0F).sound(SoundType.WOOD).noOcclusion().dynamicShape().pushReaction(PushReaction.DESTROY)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    /**
     * A plain Block here, so entities neither sink into it nor freeze as with Minecraft's
     * PowderSnowBlock.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(BlockBehaviour.Properties.of().strength(0.25F).sound(SoundType.SNOW).dynamicShape().noCollission()));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.5F, 6.0F)));
    public static final Block BLACKSTONE = register("blackstone", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(BlockBehaviour.Properties.of().strength(1.0F).sound(SoundType.WOOD).lightLevel(s -> 15)));
    /**
     * A plain Block here; Minecraft's fire is a FireBlock that spreads, burns out and damages
     * entities.
     */
    public static final Block FIRE = register("fire", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak().lightLevel(s -> 15).sound(SoundType.WOOL).noLootTable().pushReaction(PushReaction.DESTROY)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(true, 1, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0).noOcclusion()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(false, 2, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD).lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0).noOcclusion()));
    public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(BlockBehaviour.Properties.of().forceSolidOn().requiresCorrectToolForDrops().strength(3.5F).sound(SoundType.METAL).lightLevel(s -> 10).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable().noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block LIGHT = register("light", new LightBlock(BlockBehaviour.Properties.of().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().lightLevel(s -> s.getValue(LightBlock.LEVEL))));
    public static final Block WHITE_CARPET = register("white_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block ORANGE_CARPET = register("orange_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block MAGENTA_CARPET = register("magenta_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block LIGHT_BLUE_CARPET = register("light_blue_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block YELLOW_CARPET = register("yellow_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block LIME_CARPET = register("lime_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block PINK_CARPET = register("pink_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block GRAY_CARPET = register("gray_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block LIGHT_GRAY_CARPET = register("light_gray_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block CYAN_CARPET = register("cyan_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block PURPLE_CARPET = register("purple_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block BLUE_CARPET = register("blue_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block BROWN_CARPET = register("brown_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block GREEN_CARPET = register("green_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block RED_CARPET = register("red_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block BLACK_CARPET = register("black_carpet", new CarpetBlock(BlockBehaviour.Properties.of().strength(0.1F).sound(SoundType.WOOL)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD)));
    public static final Block LECTERN = register("lectern", new LecternBlock(BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL)));
    public static final Block CAKE = register("cake", new CakeBlock(BlockBehaviour.Properties.of().forceSolidOn().strength(0.5F).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));

    static {
        // Each tag holds only blocks registered in this class, so every tag here except CAMPFIRES
        // is smaller than Minecraft's; its DIRT tag, for instance, also holds mud and muddy
        // mangrove roots.
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, PODZOL, COARSE_DIRT, MYCELIUM, ROOTED_DIRT, MOSS_BLOCK);
        tag(BlockTags.CAMPFIRES, CAMPFIRE, SOUL_CAMPFIRE);
        tag(BlockTags.FIRE, FIRE);
        tag(BlockTags.CLIMBABLE, LADDER);
        tag(BlockTags.FLOWERS, WITHER_ROSE, POPPY);
        tag(BlockTags.SAND, SAND);
        tag(BlockTags.MINEABLE_WITH_SHOVEL, DIRT, GRASS_BLOCK, PODZOL, COARSE_DIRT, MYCELIUM, ROOTED_DIRT, GRAVEL, SAND, CLAY,
                DIRT_PATH, SNOW, SNOW_BLOCK, POWDER_SNOW);
        tag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, COBBLESTONE, OBSIDIAN, IRON_BARS, STONE_BRICKS, MOSSY_STONE_BRICKS,
                CRACKED_STONE_BRICKS, NETHER_BRICKS, CRACKED_NETHER_BRICKS, NETHER_BRICK_FENCE, END_STONE, MAGMA_BLOCK,
                BLACK_CONCRETE, COBBLED_DEEPSLATE, BLACKSTONE, POLISHED_BLACKSTONE_BRICKS, CRACKED_POLISHED_BLACKSTONE_BRICKS,
                CHISELED_POLISHED_BLACKSTONE, SOUL_LANTERN);
        // Minecraft's overworld base-stone tag also holds granite, diorite, andesite, tuff and
        // deepslate, and its nether one also holds netherrack and basalt.
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE);
        tag(BlockTags.BASE_STONE_NETHER, BLACKSTONE);
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        List<Holder<Block>> holders = new ArrayList<>();
        for (Block b : blocks) holders.add(BuiltInRegistries.BLOCK.wrapAsHolder(b));
        BuiltInRegistries.BLOCK.bindTags(Map.of(tag, holders));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
