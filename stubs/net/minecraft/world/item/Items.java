// Stand-in for Minecraft's net.minecraft.world.item.Items: only what WaywardCraft uses.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names and those its vanilla recipes (stubs/data) take, each put into the item registry under minecraft:name. */
public final class Items {
    /**
     * Registers each vanilla item under the minecraft namespace as the class loads, and a static
     * block binds three item tags to a few of them; many items that the game builds as block, tool
     * or special items are plain Items here, and none of the foods carries a status effect.
     */
    private Items() {}

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    /**
     * BEEHIVE, DIAMOND_BLOCK, GOLD_BLOCK, MOSSY_COBBLESTONE, OAK_LOG, OAK_PLANKS, POPPY, TORCH and
     * the heads and skulls are plain Items here, so using them places no block; in the game, they
     * are block items.
     */
    public static final Item BEEHIVE = register("beehive", new Item(new Item.Properties()));
    public static final Item BLACK_DYE = register("black_dye", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate", new BlockItem(Blocks.COBBLED_DEEPSLATE, new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item DARK_OAK_DOOR = register("dark_oak_door", new BlockItem(Blocks.DARK_OAK_DOOR, new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIAMOND_BLOCK = register("diamond_block", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye", new Item(new Item.Properties()));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().durability(64)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item GOLD_BLOCK = register("gold_block", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item HONEYCOMB = register("honeycomb", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item LADDER = register("ladder", new BlockItem(Blocks.LADDER, new Item.Properties()));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LINGERING_POTION = register("lingering_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MOSSY_COBBLESTONE = register("mossy_cobblestone", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new Item(new Item.Properties()));
    public static final Item OAK_PLANKS = register("oak_planks", new Item(new Item.Properties()));
    public static final Item PIGLIN_HEAD = register("piglin_head", new Item(new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties()));
    public static final Item POPPY = register("poppy", new Item(new Item.Properties()));
    public static final Item POTION = register("potion", new PotionItem(new Item.Properties().stacksTo(1)));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item SKELETON_SKULL = register("skeleton_skull", new Item(new Item.Properties()));
    public static final Item SPLASH_POTION = register("splash_potion", new SplashPotionItem(new Item.Properties().stacksTo(1)));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item TIPPED_ARROW = register("tipped_arrow", new Item(new Item.Properties()));
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WITHER_ROSE = register("wither_rose", new BlockItem(Blocks.WITHER_ROSE, new Item.Properties()));
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Item(new Item.Properties()));
    public static final Item ZOMBIE_HEAD = register("zombie_head", new Item(new Item.Properties()));
    /**
     * In the game, raw chicken and rotten flesh have a chance to give hunger, and the pufferfish
     * gives poison, hunger and nausea; none of these effects is set here.
     */
    public static final Item BEEF = register("beef", food(3, 0.3F, false));
    public static final Item CHICKEN = register("chicken", food(2, 0.3F, false));
    public static final Item COD = register("cod", food(2, 0.1F, false));
    public static final Item MUTTON = register("mutton", food(2, 0.3F, false));
    public static final Item PORKCHOP = register("porkchop", food(3, 0.3F, false));
    public static final Item PUFFERFISH = register("pufferfish", food(1, 0.1F, false));
    public static final Item RABBIT = register("rabbit", food(3, 0.3F, false));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", food(4, 0.1F, false));
    public static final Item SALMON = register("salmon", food(2, 0.1F, false));
    public static final Item TROPICAL_FISH = register("tropical_fish", food(1, 0.1F, false));
    /**
     * Both apples are built without the regeneration and absorption that the game's golden apples
     * grant, and the enchanted one lacks the game's glint override, so here it shines only if it
     * is actually enchanted.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE).food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build())));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().rarity(Rarity.EPIC).food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build())));
    /**
     * HONEY_BOTTLE and MILK_BUCKET are plain Items here: honey clears no poison, and the milk
     * bucket has no food component, so use passes and it cannot be drunk; in the game, both are
     * special items.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().craftRemainder(GLASS_BOTTLE).stacksTo(16).food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.1F).build())));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item FILLED_MAP = register("filled_map", new MapItem(new Item.Properties()));
    public static final Item WOODEN_SWORD = register("wooden_sword", new SwordItem(Tiers.WOOD, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.WOOD, 3, -2.4F))));
    public static final Item STONE_SWORD = register("stone_sword", new SwordItem(Tiers.STONE, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.STONE, 3, -2.4F))));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item GOLDEN_SWORD = register("golden_sword", new SwordItem(Tiers.GOLD, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    /**
     * No attribute modifiers are passed in these Properties, so forEachModifier gives none for the
     * stone axe and pickaxe; in the game, both carry attack modifiers.
     */
    public static final Item STONE_AXE = register("stone_axe", new AxeItem(Tiers.STONE, new Item.Properties()));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new TieredItem(Tiers.STONE, new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item LEATHER_HELMET = register("leather_helmet", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, new Item.Properties().durability(55)));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(80)));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, new Item.Properties().durability(75)));
    public static final Item LEATHER_BOOTS = register("leather_boots", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, new Item.Properties().durability(65)));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.HELMET, new Item.Properties().durability(165)));
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(240)));
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS, new Item.Properties().durability(225)));
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.BOOTS, new Item.Properties().durability(195)));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties().durability(165)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(240)));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, new Item.Properties().durability(225)));
    public static final Item IRON_BOOTS = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, new Item.Properties().durability(195)));
    public static final Item IRON_HORSE_ARMOR = register("iron_horse_armor", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.HELMET, new Item.Properties().durability(77)));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(112)));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.LEGGINGS, new Item.Properties().durability(105)));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.BOOTS, new Item.Properties().durability(91)));
    // The carpets' items: what a carpeted sigil drops (new ItemStack(carpet block)) when broken.
    public static final Item WHITE_CARPET = register("white_carpet", new BlockItem(Blocks.WHITE_CARPET, new Item.Properties()));
    public static final Item ORANGE_CARPET = register("orange_carpet", new BlockItem(Blocks.ORANGE_CARPET, new Item.Properties()));
    public static final Item MAGENTA_CARPET = register("magenta_carpet", new BlockItem(Blocks.MAGENTA_CARPET, new Item.Properties()));
    public static final Item LIGHT_BLUE_CARPET = register("light_blue_carpet", new BlockItem(Blocks.LIGHT_BLUE_CARPET, new Item.Properties()));
    public static final Item YELLOW_CARPET = register("yellow_carpet", new BlockItem(Blocks.YELLOW_CARPET, new Item.Properties()));
    public static final Item LIME_CARPET = register("lime_carpet", new BlockItem(Blocks.LIME_CARPET, new Item.Properties()));
    public static final Item PINK_CARPET = register("pink_carpet", new BlockItem(Blocks.PINK_CARPET, new Item.Properties()));
    public static final Item GRAY_CARPET = register("gray_carpet", new BlockItem(Blocks.GRAY_CARPET, new Item.Properties()));
    public static final Item LIGHT_GRAY_CARPET = register("light_gray_carpet", new BlockItem(Blocks.LIGHT_GRAY_CARPET, new Item.Properties()));
    public static final Item CYAN_CARPET = register("cyan_carpet", new BlockItem(Blocks.CYAN_CARPET, new Item.Properties()));
    public static final Item PURPLE_CARPET = register("purple_carpet", new BlockItem(Blocks.PURPLE_CARPET, new Item.Properties()));
    public static final Item BLUE_CARPET = register("blue_carpet", new BlockItem(Blocks.BLUE_CARPET, new Item.Properties()));
    public static final Item BROWN_CARPET = register("brown_carpet", new BlockItem(Blocks.BROWN_CARPET, new Item.Properties()));
    public static final Item GREEN_CARPET = register("green_carpet", new BlockItem(Blocks.GREEN_CARPET, new Item.Properties()));
    public static final Item RED_CARPET = register("red_carpet", new BlockItem(Blocks.RED_CARPET, new Item.Properties()));
    public static final Item BLACK_CARPET = register("black_carpet", new BlockItem(Blocks.BLACK_CARPET, new Item.Properties()));

    static {
        // The vanilla item tags the mod reads, for the vanilla items above.
        BuiltInRegistries.ITEM.bindTags(Map.of(
                ItemTags.SWORDS, holders(WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD),
                ItemTags.AXES, holders(STONE_AXE),
                ItemTags.PICKAXES, holders(STONE_PICKAXE)));
    }

    /**
     * The tags bound in the static block hold only the items listed; in the game, the sword, axe
     * and pickaxe tags come from data and cover every tier.
     */
    private static List<Holder<Item>> holders(Item... items) {
        return Arrays.stream(items).map(BuiltInRegistries.ITEM::wrapAsHolder).toList();
    }

    private static Item food(int nutrition, float saturationModifier, boolean alwaysEdible) {
        FoodProperties.Builder food = new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier);
        if (alwaysEdible) food.alwaysEdible();
        return new Item(new Item.Properties().food(food.build()));
    }

    private static <T extends Item> T register(String name, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
