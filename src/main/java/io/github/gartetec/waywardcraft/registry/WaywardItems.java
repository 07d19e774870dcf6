/*
 * Declares the waywardcraft items as entries in one NeoForge item register and exposes each as a
 * public DeferredItem handle that other code reads with get(). Each static field gives ITEMS a
 * name and a factory. Nothing is built until register(bus) has attached ITEMS to the mod event bus
 * and the item registry event runs those factories. Block items, trap chalks, the angel blade and
 * spawn eggs reach into WaywardBlocks, WaywardSpells, WaywardArtifacts and WaywardEntities, so
 * those holders must resolve by the time the factories or their suppliers run. Every spawn egg's
 * name and item come from the private egg helper.
 */
package io.github.gartetec.waywardcraft.registry;

import io.github.gartetec.supernaturalcore.material.Material;
import io.github.gartetec.waywardcraft.build.SchematicPlannerItem;
import io.github.gartetec.waywardcraft.construct.ConstructCoreItem;
import io.github.gartetec.waywardcraft.construct.ConstructRecorderItem;
import io.github.gartetec.waywardcraft.item.AncientWritingsItem;
import io.github.gartetec.waywardcraft.item.AngelBladeItem;
import io.github.gartetec.waywardcraft.item.ArchAngelBloodItem;
import io.github.gartetec.waywardcraft.item.AzazelsBloodItem;
import io.github.gartetec.waywardcraft.item.BloodBottleItem;
import io.github.gartetec.waywardcraft.item.DeadMansBloodItem;
import io.github.gartetec.waywardcraft.item.DeathScytheItem;
import io.github.gartetec.waywardcraft.item.DemonBloodItem;
import io.github.gartetec.waywardcraft.item.FirstBladeItem;
import io.github.gartetec.waywardcraft.item.HeartItem;
import io.github.gartetec.waywardcraft.item.LimbCareItem;
import io.github.gartetec.waywardcraft.item.LimbItem;
import io.github.gartetec.waywardcraft.item.MagicCompassItem;
import io.github.gartetec.waywardcraft.item.MaterialSwordItem;
import io.github.gartetec.waywardcraft.item.MonsterBloodItem;
import io.github.gartetec.waywardcraft.item.NoseItem;
import io.github.gartetec.waywardcraft.item.RemainsItem;
import io.github.gartetec.waywardcraft.item.SaltItem;
import io.github.gartetec.waywardcraft.item.SaltLineItem;
import io.github.gartetec.waywardcraft.item.ScentBlockingMixtureItem;
import io.github.gartetec.waywardcraft.item.SilverArrowItem;
import io.github.gartetec.waywardcraft.item.SkullItem;
import io.github.gartetec.waywardcraft.item.TrapCarpetItem;
import io.github.gartetec.waywardcraft.item.TrapChalkItem;
import io.github.gartetec.waywardcraft.item.TrappedArrowItem;
import io.github.gartetec.waywardcraft.item.VampireBloodItem;
import io.github.gartetec.waywardcraft.magic.CircleType;
import io.github.gartetec.waywardcraft.races.angel.ArchAngelType;
import io.github.gartetec.waywardcraft.races.grace.GraceItem;
import io.github.gartetec.waywardcraft.spell.WaywardSpells;
import io.github.gartetec.waywardcraft.storage.StorageLabelItem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holder of static item handles that is never instantiated, as the private constructor shows.
 * Static fields initialize in textual order when the class first loads, so ITEMS must stay
 * declared above every field that registers through it. Otherwise those initializers would read
 * null.
 */
public final class WaywardItems {
    private WaywardItems() {}

    /**
     * Register bound to the waywardcraft namespace, so each register call below adds an entry such
     * as waywardcraft:salt. Every id string passed to it must therefore be unique within this
     * class.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("waywardcraft");

    /**
     * Uses the register overload whose factory receives the item's id, which this lambda ignores.
     * The artifact is passed as a supplier, so WaywardArtifacts is consulted only when the blade
     * asks for it, not while the item is built. durability(2500) already limits the stack to one,
     * the same limit stacksTo(1) sets.
     */
    public static final DeferredItem<AngelBladeItem> ANGEL_BLADE = ITEMS.register("angel_blade",
            id -> new AngelBladeItem(Tiers.IRON, 7, -2.4f,
                    () -> WaywardArtifacts.ANGEL_BLADE.get(),
                    new Item.Properties().stacksTo(1).durability(2500)));
    /**
     * Passed as a constructor reference, so which register overload applies depends on the
     * constructors GraceItem declares.
     */
    public static final DeferredItem<GraceItem> GRACE_ITEM = ITEMS.register("grace", GraceItem::new);
    /**
     * Items built from a bare new Item.Properties() keep the defaults: a stack size of 64, no
     * durability and common rarity.
     */
    public static final DeferredItem<SaltItem> SALT_ITEM =
            ITEMS.register("salt", () -> new SaltItem(new Item.Properties()));
    public static final DeferredItem<SaltLineItem> SALT_LINE_ITEM =
            ITEMS.register("salt_line", () -> new SaltLineItem(new Item.Properties()));
    public static final DeferredItem<Item> RAW_ROCK_SALT =
            ITEMS.register("raw_rock_salt", () -> new Item(new Item.Properties()));
    /**
     * Block item factories call WaywardBlocks get() inside the lambda rather than at field
     * initialization, because a block exists only after the block registry has run. The game
     * registers blocks before items, so the lookup succeeds when this factory runs.
     */
    public static final DeferredItem<BlockItem> SALT_BLOCK_ITEM =
            ITEMS.register("salt_block", () -> new BlockItem(WaywardBlocks.SALT_BLOCK.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> ROCK_SALT_ORE_ITEM =
            ITEMS.register("rock_salt_ore", () -> new BlockItem(WaywardBlocks.ROCK_SALT_ORE.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> DEEPSLATE_ROCK_SALT_ORE_ITEM =
            ITEMS.register("deepslate_rock_salt_ore", () -> new BlockItem(WaywardBlocks.DEEPSLATE_ROCK_SALT_ORE.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> RAW_ROCK_SALT_BLOCK_ITEM =
            ITEMS.register("raw_rock_salt_block", () -> new BlockItem(WaywardBlocks.RAW_ROCK_SALT_BLOCK.get(), new Item.Properties()));
    public static final DeferredItem<RemainsItem> REMAINS_ITEM =
            ITEMS.register("remains", () -> new RemainsItem(new Item.Properties()));
    public static final DeferredItem<BloodBottleItem> BLOOD_BOTTLE =
            ITEMS.register("blood_bottle", () -> new BloodBottleItem(new Item.Properties()));
    public static final DeferredItem<VampireBloodItem> VAMPIRE_BLOOD =
            ITEMS.register("vampire_blood", () -> new VampireBloodItem(new Item.Properties()));
    public static final DeferredItem<DeadMansBloodItem> DEAD_MANS_BLOOD =
            ITEMS.register("dead_mans_blood", () -> new DeadMansBloodItem(new Item.Properties()));
    public static final DeferredItem<MonsterBloodItem> MONSTER_BLOOD =
            ITEMS.register("monster_blood", () -> new MonsterBloodItem(new Item.Properties()));
    public static final DeferredItem<DemonBloodItem> DEMON_BLOOD =
            ITEMS.register("demon_blood", () -> new DemonBloodItem(new Item.Properties()));
    public static final DeferredItem<AzazelsBloodItem> AZAZELS_BLOOD =
            ITEMS.register("azazels_blood", () -> new AzazelsBloodItem(new Item.Properties()));
    /**
     * The four archangel bloods share one class and differ only by the ArchAngelType passed in,
     * each under its own id.
     */
    public static final DeferredItem<ArchAngelBloodItem> ARCHANGEL_BLOOD_PRIDEFUL =
            ITEMS.register("archangel_blood_prideful", () -> new ArchAngelBloodItem(ArchAngelType.PRIDEFUL, new Item.Properties()));
    public static final DeferredItem<ArchAngelBloodItem> ARCHANGEL_BLOOD_THE_SWORD =
            ITEMS.register("archangel_blood_the_sword", () -> new ArchAngelBloodItem(ArchAngelType.THE_SWORD, new Item.Properties()));
    public static final DeferredItem<ArchAngelBloodItem> ARCHANGEL_BLOOD_THE_TRICKSTER =
            ITEMS.register("archangel_blood_the_trickster", () -> new ArchAngelBloodItem(ArchAngelType.THE_TRICKSTER, new Item.Properties()));
    public static final DeferredItem<ArchAngelBloodItem> ARCHANGEL_BLOOD_WISDOM =
            ITEMS.register("archangel_blood_wisdom", () -> new ArchAngelBloodItem(ArchAngelType.WISDOM, new Item.Properties()));
    /**
     * Spawn eggs go through egg(), which turns "human" into the id human_spawn_egg. The raw
     * (EntityType) cast lets the registered type fit Supplier<EntityType<? extends Mob>>, which
     * the compiler accepts only as an unchecked conversion.
     */
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_SPAWN_EGG =
            egg("human", () -> (EntityType) WaywardEntities.HUMAN.get(), 0xC8A582, 0x3B2A1A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_HUNTER_SPAWN_EGG =
            egg("human_hunter", () -> (EntityType) WaywardEntities.HUMAN_HUNTER.get(), 0xC8A582, 0x6B4A2A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_VAMPIRE_SPAWN_EGG =
            egg("human_vampire", () -> (EntityType) WaywardEntities.HUMAN_VAMPIRE.get(), 0xC8A582, 0x8B0000);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_WEREWOLF_SPAWN_EGG =
            egg("human_werewolf", () -> (EntityType) WaywardEntities.HUMAN_WEREWOLF.get(), 0xC8A582, 0x5A3A1A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_SHAPESHIFTER_SPAWN_EGG =
            egg("human_shapeshifter", () -> (EntityType) WaywardEntities.HUMAN_SHAPESHIFTER.get(), 0xC8A582, 0x4A4A6A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_ANGEL_SPAWN_EGG =
            egg("human_angel", () -> (EntityType) WaywardEntities.HUMAN_ANGEL.get(), 0xC8A582, 0xF0D060);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_DEMON_SPAWN_EGG =
            egg("human_demon", () -> (EntityType) WaywardEntities.HUMAN_DEMON.get(), 0xC8A582, 0x2A0A0A);

    /**
     * Registers id plus "_spawn_egg" with a DeferredSpawnEggItem that holds the type supplier
     * rather than an entity type, so the entity registry is not read while items are built. back
     * and spot are packed 0xRRGGBB colors for the egg's base and its spots. Field initializers
     * above may call this method even though it is declared below them, because methods, unlike
     * fields, need no textual order.
     */
    private static DeferredItem<DeferredSpawnEggItem> egg(String id,
            Supplier<EntityType<? extends Mob>> type,
            int back, int spot) {
        return ITEMS.register(id + "_spawn_egg",
                () -> new DeferredSpawnEggItem(type, back, spot, new Item.Properties()));
    }
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_CAIN_SPAWN_EGG =
            egg("human_cain", () -> (EntityType) WaywardEntities.HUMAN_CAIN.get(), 0xC8A582, 0x7A0000);
    public static final DeferredItem<FirstBladeItem> FIRST_BLADE =
            ITEMS.register("first_blade", () -> new FirstBladeItem(new Item.Properties()));
    public static final DeferredItem<HeartItem> HEART =
            ITEMS.register("heart", () -> new HeartItem(new Item.Properties()));
    public static final DeferredItem<LimbItem> LIMB =
            ITEMS.register("limb", () -> new LimbItem(new Item.Properties()));
    public static final DeferredItem<ConstructRecorderItem> CONSTRUCT_RECORDER =
            ITEMS.register("construct_recorder", () -> new ConstructRecorderItem(new Item.Properties()));
    public static final DeferredItem<SchematicPlannerItem> SCHEMATIC_PLANNER =
            ITEMS.register("schematic_planner", () -> new SchematicPlannerItem(new Item.Properties()));
    public static final DeferredItem<StorageLabelItem> STORAGE_LABEL =
            ITEMS.register("storage_label", () -> new StorageLabelItem(new Item.Properties()));
    /**
     * The registered id ender_construct_relay differs from the field name ENDER_RELAY. Models,
     * recipes and lookups by name must use the id.
     */
    public static final DeferredItem<BlockItem> ENDER_RELAY =
            ITEMS.register("ender_construct_relay", () -> new BlockItem(WaywardBlocks.ENDER_RELAY.get(), new Item.Properties()));
    /**
     * Uncommon rarity colors the item name, and fireResistant keeps the dropped item from burning
     * in fire or lava.
     */
    public static final DeferredItem<ConstructCoreItem> CONSTRUCT_CORE =
            ITEMS.register("construct_core", () -> new ConstructCoreItem(new Item.Properties()
                    .rarity(Rarity.UNCOMMON).fireResistant()));
    public static final DeferredItem<SkullItem> SKULL =
            ITEMS.register("skull", () -> new SkullItem(new Item.Properties()));
    public static final DeferredItem<NoseItem> VILLAGER_NOSE =
            ITEMS.register("villager_nose", () -> new NoseItem(new Item.Properties()));
    /**
     * The bandage and splint share LimbCareItem and differ by the boolean flag, false here and
     * true for the splint, and by stack size, 16 against 8.
     */
    public static final DeferredItem<LimbCareItem> BANDAGE =
            ITEMS.register("bandage", () -> new LimbCareItem(new Item.Properties().stacksTo(16), false));
    /**
     * An anonymous Item subclass with no behavior beyond its tooltip. Code that must recognize
     * this item has to compare against the SHROUD handle, because there is no named class to test
     * with instanceof.
     */
    public static final DeferredItem<Item> SHROUD =
            ITEMS.register("shroud", () -> new Item(new Item.Properties().stacksTo(16)) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context,
                        List<Component> tooltip, TooltipFlag flag) {
                    // Adds one gray line from a translation key. If the language files don't
                    // define item.waywardcraft.shroud.tip, the game shows the raw key instead.
                    tooltip.add(Component.translatable("item.waywardcraft.shroud.tip")
                            .withStyle(ChatFormatting.GRAY));
                }
            });
    public static final DeferredItem<LimbCareItem> SPLINT =
            ITEMS.register("splint", () -> new LimbCareItem(new Item.Properties().stacksTo(8), true));
    public static final DeferredItem<ScentBlockingMixtureItem> SCENT_BLOCKING_MIXTURE =
            ITEMS.register("scent_blocking_mixture", () -> new ScentBlockingMixtureItem(new Item.Properties()));
    /**
     * Material swords take a tier, an integer damage value, the attack speed -2.4f that vanilla
     * swords use, a Material and a tooltip string written inline rather than as a translation key.
     * durability(175) also limits each sword to a single stack.
     */
    public static final DeferredItem<MaterialSwordItem> SILVER_SWORD =
            ITEMS.register("silver_sword", () -> new MaterialSwordItem(Tiers.IRON, 2, -2.4f,
                    Material.SILVER,
                    "Silver. 40% more damage to what silver kills.", new Item.Properties().durability(175)));
    /**
     * Differs from the silver sword by damage value 3, the IRIDIUM material and durability 300
     * instead of 175.
     */
    public static final DeferredItem<MaterialSwordItem> IRIDIUM_ALLOY_SWORD =
            ITEMS.register("iridium_alloy_sword", () -> new MaterialSwordItem(Tiers.IRON, 3, -2.4f,
                    Material.IRIDIUM,
                    "Iridium alloy. 60% more damage to shapeshifters.", new Item.Properties().durability(300)));
    public static final DeferredItem<SilverArrowItem> SILVER_ARROW =
            ITEMS.register("silver_arrow", () -> new SilverArrowItem(new Item.Properties()));
    /**
     * The plain and angel trapped arrows are built with identical arguments, so the registered id
     * is the only difference between the two items.
     */
    public static final DeferredItem<TrappedArrowItem> TRAPPED_ARROW =
            ITEMS.register("trapped_arrow", () -> new TrappedArrowItem(new Item.Properties()));
    public static final DeferredItem<TrappedArrowItem> ANGEL_TRAPPED_ARROW =
            ITEMS.register("angel_trapped_arrow", () -> new TrappedArrowItem(new Item.Properties()));
    /**
     * Netherite tier with its own durability of 4000 set on the properties.
     */
    public static final DeferredItem<DeathScytheItem> DEATH_SCYTHE =
            ITEMS.register("death_scythe", () -> new DeathScytheItem(Tiers.NETHERITE,
                    new Item.Properties().durability(4000)));
    /**
     * Plant block items for the three flowers, each tied to its WaywardBlocks entry through the
     * same lazy get() as the salt blocks.
     */
    public static final DeferredItem<BlockItem> SAFFRON =
            ITEMS.register("saffron", () -> new BlockItem(WaywardBlocks.SAFFRON.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> SKUNK_CABBAGE =
            ITEMS.register("skunk_cabbage", () -> new BlockItem(WaywardBlocks.SKUNK_CABBAGE.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> TRILLIUM =
            ITEMS.register("trillium", () -> new BlockItem(WaywardBlocks.TRILLIUM.get(), new Item.Properties()));
    /**
     * Trap chalks are typed DeferredItem<BlockItem>, so TrapChalkItem must be a BlockItem subclass
     * that places the given trap block. The spell is passed as a method reference to its holder's
     * get, so it is looked up only when the item calls it, not when the chalk is constructed.
     */
    public static final DeferredItem<BlockItem> DEVILS_TRAP_CHALK = ITEMS.register("devils_trap_chalk",
            () -> new TrapChalkItem(WaywardBlocks.DEVILS_TRAP.get(),
                    WaywardSpells.DEVILS_TRAP::get, new Item.Properties().stacksTo(16)));
    public static final DeferredItem<BlockItem> ANGELS_TRAP_CHALK = ITEMS.register("angels_trap_chalk",
            () -> new TrapChalkItem(WaywardBlocks.ANGELS_TRAP.get(),
                    WaywardSpells.ANGELS_TRAP::get, new Item.Properties().stacksTo(16)));
    /**
     * Trap carpets take a CircleType instead of a block. There is one carpet for each chalk kind:
     * devil's, angel's, celtic and fairy.
     */
    public static final DeferredItem<TrapCarpetItem> DEVILS_TRAP_CARPET =
            ITEMS.register("devils_trap_carpet", () -> new TrapCarpetItem(CircleType.DEVILS_TRAP,
                    new Item.Properties()));
    public static final DeferredItem<TrapCarpetItem> ANGELS_TRAP_CARPET =
            ITEMS.register("angels_trap_carpet", () -> new TrapCarpetItem(CircleType.ANGELS_TRAP,
                    new Item.Properties()));
    public static final DeferredItem<AncientWritingsItem> ANCIENT_WRITINGS =
            ITEMS.register("ancient_writings", () -> new AncientWritingsItem(new Item.Properties()));
    /**
     * Music disc limited to one per stack. jukeboxPlayable names waywardcraft:waywardsons in the
     * jukebox song registry, which is filled from data. The key is not checked here, so that song
     * must be defined in the mod's data for the disc to play.
     */
    public static final DeferredItem<Item> MUSIC_DISC_WAYWARDSONS =
            ITEMS.register("music_disc_waywardsons",
                    () -> new Item(new Item.Properties()
                            .stacksTo(1).rarity(Rarity.RARE)
                            .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,
                                    ResourceLocation.fromNamespaceAndPath("waywardcraft", "waywardsons")))));
    /**
     * Stone tier with damage value 3 and durability 190. Like the other material swords, its
     * tooltip text is fixed English rather than a translation key.
     */
    public static final DeferredItem<MaterialSwordItem> BRASS_SWORD =
            ITEMS.register("brass_sword", () -> new MaterialSwordItem(Tiers.STONE, 3, -2.4f,
                    Material.BRASS,
                    "Brass. 50% more damage to a rakshasa, and it kills one wherever it lands.",
                    new Item.Properties().durability(190)));
    /**
     * Saturation is nutrition times the modifier times two, so 4 × 0.1 × 2 gives human flesh 0.8
     * saturation.
     */
    public static final DeferredItem<Item> HUMAN_FLESH = ITEMS.register("human_flesh",
            () -> new Item(new Item.Properties().food(
                    new FoodProperties.Builder().nutrition(4).saturationModifier(0.1f).build())));
    /**
     * 8 × 0.8 × 2 gives 12.8 saturation, and alwaysEdible lets the gland be eaten even when hunger
     * is full.
     */
    public static final DeferredItem<Item> PITUITARY_GLAND = ITEMS.register("pituitary_gland",
            () -> new Item(new Item.Properties().food(
                    new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f)
                            .alwaysEdible().build())));
    public static final DeferredItem<MagicCompassItem> MAGIC_COMPASS =
            ITEMS.register("magic_compass", () -> new MagicCompassItem(new Item.Properties().stacksTo(1)));
    /**
     * Reuses TrapChalkItem for a trap drawn in blood, pairing the CELTIC_TRAP block with the
     * celtic blood trapping spell.
     */
    public static final DeferredItem<BlockItem> CELTIC_TRAP_BLOOD = ITEMS.register("celtic_trap_blood",
            () -> new TrapChalkItem(WaywardBlocks.CELTIC_TRAP.get(),
                    WaywardSpells.CELTIC_BLOOD_TRAPPING::get, new Item.Properties().stacksTo(16)));
    public static final DeferredItem<TrapCarpetItem> CELTIC_TRAP_CARPET =
            ITEMS.register("celtic_trap_carpet", () -> new TrapCarpetItem(CircleType.CELTIC_TRAP,
                    new Item.Properties()));
    /**
     * Later spawn eggs follow the same egg() pattern, and their ids take the form
     * human_<name>_spawn_egg.
     */
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_MONSTER_SPAWN_EGG =
            egg("human_monster", () -> (EntityType) WaywardEntities.HUMAN_MONSTER.get(), 0xC8A582, 0x2F4F2F);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_SKINWALKER_SPAWN_EGG =
            egg("human_skinwalker", () -> (EntityType) WaywardEntities.HUMAN_SKINWALKER.get(), 0xC8A582, 0x5C4630);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_KITSUNE_SPAWN_EGG =
            egg("human_kitsune", () -> (EntityType) WaywardEntities.HUMAN_KITSUNE.get(), 0xC8A582, 0xE07A2A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_ARACHNE_SPAWN_EGG =
            egg("human_arachne", () -> (EntityType) WaywardEntities.HUMAN_ARACHNE.get(), 0xC8A582, 0x3E6B2A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_VETALA_SPAWN_EGG =
            egg("human_vetala", () -> (EntityType) WaywardEntities.HUMAN_VETALA.get(), 0xC8A582, 0x5A2A4A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_DJINN_SPAWN_EGG =
            egg("human_djinn", () -> (EntityType) WaywardEntities.HUMAN_DJINN.get(), 0xC8A582, 0x2A2A6A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_AMAZON_SPAWN_EGG =
            egg("human_amazon", () -> (EntityType) WaywardEntities.HUMAN_AMAZON.get(), 0xC8A582, 0xB08A3A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_RUGARU_SPAWN_EGG =
            egg("human_rugaru", () -> (EntityType) WaywardEntities.HUMAN_RUGARU.get(), 0xC8A582, 0x8A6A5A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_RAKSHASA_SPAWN_EGG =
            egg("human_rakshasa", () -> (EntityType) WaywardEntities.HUMAN_RAKSHASA.get(), 0xC8A582, 0xB5892A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_BANSHEE_SPAWN_EGG =
            egg("human_banshee", () -> (EntityType) WaywardEntities.HUMAN_BANSHEE.get(), 0xC8A582, 0xC8D8E8);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_CROSSROADS_DEMON_SPAWN_EGG =
            egg("human_crossroads_demon", () -> (EntityType) WaywardEntities.HUMAN_CROSSROADS_DEMON.get(), 0xC8A582, 0x9A0A0A);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_CHANGELING_SPAWN_EGG =
            egg("human_changeling", () -> (EntityType) WaywardEntities.HUMAN_CHANGELING.get(), 0xC8A582, 0x7FBF6A);
    /**
     * The only egg whose base color is not 0xC8A582.
     */
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_TINK_SPAWN_EGG =
            egg("human_tink", () -> (EntityType) WaywardEntities.HUMAN_TINK.get(), 0xF2C94C, 0xF28C28);
    public static final DeferredItem<DeferredSpawnEggItem> HUMAN_WICKED_WITCH_SPAWN_EGG =
            egg("human_wicked_witch", () -> (EntityType) WaywardEntities.HUMAN_WICKED_WITCH.get(), 0xC8A582, 0x2E6B2E);
    /**
     * Passes 0 as its integer damage value, against 2 or 3 for the other material swords, on the
     * IRON tier with durability 250.
     */
    public static final DeferredItem<MaterialSwordItem> URANIUM_SWORD =
            ITEMS.register("uranium_sword", () -> new MaterialSwordItem(Tiers.IRON, 0, -2.4f,
                    Material.RADIOACTIVE,
                    "Radioactive. Four times the damage to a tink, and it can end one.",
                    new Item.Properties().durability(250)));
    /**
     * Fairy chalk and carpet complete the fourth trap kind, pairing the FAIRY_TRAP block with the
     * fairy trapping spell and CircleType.FAIRY_TRAP.
     */
    public static final DeferredItem<BlockItem> FAIRY_TRAP_CHALK = ITEMS.register("fairy_trap_chalk",
            () -> new TrapChalkItem(WaywardBlocks.FAIRY_TRAP.get(),
                    WaywardSpells.FAIRY_TRAPPING::get, new Item.Properties().stacksTo(16)));
    public static final DeferredItem<TrapCarpetItem> FAIRY_TRAP_CARPET =
            ITEMS.register("fairy_trap_carpet", () -> new TrapCarpetItem(CircleType.FAIRY_TRAP,
                    new Item.Properties()));

    /**
     * Call this once with the mod event bus while the mod is being constructed. Until the item
     * registry event has run, none of the factories above has executed, and get() on any handle
     * here fails.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}
