/*
 * Builds the mod's single creative tab from one deferred register, filled lazily when the tab's
 * contents are generated. Its title comes from the translation key, and its icon is the grace
 * item. Its display list is a fixed sequence of item holders from WaywardItems, plus stacks
 * generated per monster kind and per carpet for the two trap circles. The order of accept calls is
 * the order players see. All holders are read inside lambdas, so the register methods of the item
 * and block classes must have run, through their own register calls on the mod bus, before the tab
 * is shown.
 */
package io.github.gartetec.waywardcraft.registry;

import io.github.gartetec.waywardcraft.item.MonsterBloodItem;
import io.github.gartetec.waywardcraft.item.TrapCarpetItem;
import io.github.gartetec.waywardcraft.magic.CircleType;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Creative tab registration. The tab's icon and contents are declared here;
 * the title uses the translation key {@code itemGroup.waywardcraft}. Items are
 * added to {@link #TAB} via {@code output.accept(...)} inside the
 * {@code displayItems} lambda.
 */
public final class WaywardCreativeTabs {

    private WaywardCreativeTabs() {
    }

    /**
     * Uses the same namespace as the other registries, so the tab's id becomes
     * waywardcraft:waywardcraft.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "waywardcraft");

    /**
     * icon and displayItems both take lambdas, so WaywardItems holders are resolved only when the
     * tab is drawn or filled, not while this field is initialised.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register(
            "waywardcraft",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.waywardcraft"))
                    .icon(() -> new ItemStack(WaywardItems.GRACE_ITEM.get()))
                    .displayItems((parameters, output) -> {
                        // Tab order starts with melee weapons. Vanilla rejects a stack added twice
                        // to the same tab with an IllegalStateException, so an item must appear
                        // only once in this lambda.
                        output.accept(WaywardItems.ANGEL_BLADE.get());
                        output.accept(WaywardItems.DEATH_SCYTHE.get());
                        output.accept(WaywardItems.SILVER_SWORD.get());
                        output.accept(WaywardItems.BRASS_SWORD.get());
                        output.accept(WaywardItems.HUMAN_FLESH.get());

                        // Construct & world building
                        output.accept(WaywardItems.CONSTRUCT_RECORDER.get());
                        output.accept(WaywardItems.CONSTRUCT_CORE.get());
                        output.accept(WaywardItems.SCHEMATIC_PLANNER.get());
                        output.accept(WaywardItems.STORAGE_LABEL.get());
                        output.accept(WaywardItems.ENDER_RELAY.get());

                        // These three items, and the uranium sword group after the first spawn
                        // eggs, are placed between sections, so they show up at those spots in the
                        // tab rather than under a heading.
                        output.accept(WaywardItems.PITUITARY_GLAND.get());
                        output.accept(WaywardItems.MAGIC_COMPASS.get());
                        output.accept(WaywardItems.CELTIC_TRAP_BLOOD.get());

                        // Spawn eggs
                        output.accept(WaywardItems.HUMAN_SKINWALKER_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_KITSUNE_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_ARACHNE_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_VETALA_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_DJINN_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_AMAZON_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_RUGARU_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_RAKSHASA_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_BANSHEE_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_CROSSROADS_DEMON_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_CHANGELING_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_TINK_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_WICKED_WITCH_SPAWN_EGG.get());

                        output.accept(WaywardItems.URANIUM_SWORD.get());
                        output.accept(WaywardItems.FAIRY_TRAP_CHALK.get());
                        output.accept(WaywardItems.IRIDIUM_ALLOY_SWORD.get());

                        // Arrows & grace
                        output.accept(WaywardItems.SILVER_ARROW.get());
                        output.accept(WaywardItems.TRAPPED_ARROW.get());
                        output.accept(WaywardItems.ANGEL_TRAPPED_ARROW.get());
                        output.accept(WaywardItems.GRACE_ITEM.get());

                        // Bloods
                        output.accept(WaywardItems.BLOOD_BOTTLE.get());
                        // The fixed blood items come first. The monster bloods follow, then the
                        // single holders for Azazel, the four archangel bloods and the heart.
                        output.accept(WaywardItems.VAMPIRE_BLOOD.get());
                        output.accept(WaywardItems.DEAD_MANS_BLOOD.get());
                        output.accept(WaywardItems.DEMON_BLOOD.get());
                        // One monster blood per monster kind.
                        for (MonsterKind kind : MonsterKind.values()) {
                            // One full stack per MonsterKind constant, in enum declaration order,
                            // so a new kind shows up here with no change to this class. Each stack
                            // must differ from the others in its data; otherwise accept throws for
                            // a duplicate.
                            output.accept(MonsterBloodItem.of(kind, MonsterBloodItem.MAX_FILL));
                        }
                        output.accept(WaywardItems.AZAZELS_BLOOD.get());
                        output.accept(WaywardItems.ARCHANGEL_BLOOD_PRIDEFUL.get());
                        output.accept(WaywardItems.ARCHANGEL_BLOOD_THE_SWORD.get());
                        output.accept(WaywardItems.ARCHANGEL_BLOOD_THE_TRICKSTER.get());
                        output.accept(WaywardItems.ARCHANGEL_BLOOD_WISDOM.get());
                        output.accept(WaywardItems.HEART.get());

                        // Healing & herbs
                        output.accept(WaywardItems.BANDAGE.get());
                        output.accept(WaywardItems.SPLINT.get());
                        output.accept(WaywardItems.SHROUD.get());
                        output.accept(WaywardItems.SCENT_BLOCKING_MIXTURE.get());
                        output.accept(WaywardItems.SAFFRON.get());
                        output.accept(WaywardItems.SKUNK_CABBAGE.get());
                        output.accept(WaywardItems.TRILLIUM.get());

                        // Magic circles & chalk
                        output.accept(WaywardItems.DEVILS_TRAP_CHALK.get());
                        output.accept(WaywardItems.ANGELS_TRAP_CHALK.get());
                        // Two passes over the same carpet list give every devil's trap carpet
                        // first, then every angel's trap carpet. With n carpets that adds 2n
                        // stacks, e.g. 16 carpets give 32 entries. Each circle-and-carpet pair
                        // must yield a distinct stack, or accept rejects it.
                        for (Block carpet : TrapCarpetItem.carpets()) {
                            output.accept(TrapCarpetItem.of(CircleType.DEVILS_TRAP, carpet));
                        }
                        for (Block carpet : TrapCarpetItem.carpets()) {
                            output.accept(TrapCarpetItem.of(CircleType.ANGELS_TRAP, carpet));
                        }

                        // Salt & rock salt
                        output.accept(WaywardItems.SALT_ITEM.get());
                        // Salt entries run from the loose item and the placeable line to raw salt,
                        // then the storage and ore block items. This order mirrors the blocks
                        // registered in WaywardBlocks.
                        output.accept(WaywardItems.SALT_LINE_ITEM.get());
                        output.accept(WaywardItems.RAW_ROCK_SALT.get());
                        output.accept(WaywardItems.SALT_BLOCK_ITEM.get());
                        output.accept(WaywardItems.ROCK_SALT_ORE_ITEM.get());
                        output.accept(WaywardItems.DEEPSLATE_ROCK_SALT_ORE_ITEM.get());
                        output.accept(WaywardItems.RAW_ROCK_SALT_BLOCK_ITEM.get());

                        // Remains & ancient writings
                        output.accept(WaywardItems.REMAINS_ITEM.get());
                        output.accept(WaywardItems.ANCIENT_WRITINGS.get());
                        output.accept(WaywardItems.MUSIC_DISC_WAYWARDSONS.get());

                        // Spawn eggs
                        output.accept(WaywardItems.HUMAN_SPAWN_EGG.get());
                        // This second spawn-egg group is separate from the first, so these eggs
                        // appear near the end of the tab. FIRST_BLADE is the last entry of all.
                        output.accept(WaywardItems.HUMAN_HUNTER_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_VAMPIRE_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_WEREWOLF_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_SHAPESHIFTER_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_ANGEL_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_DEMON_SPAWN_EGG.get());
                        output.accept(WaywardItems.HUMAN_CAIN_SPAWN_EGG.get());
                        output.accept(WaywardItems.FIRST_BLADE.get());
                    })
                    .build());

    public static void register(IEventBus modEventBus) {
        // Must be called with the mod event bus; until then TAB is unbound and the tab does not
        // exist.
        TABS.register(modEventBus);
    }
}
