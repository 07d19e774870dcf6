package io.github.gartetec.waywardcraft.registry;

import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Hunter villager profession.
 *
 * <h3>1. Acquisition — the book makes the trade</h3>
 * A librarian whose lectern holds the {@link #isHuntersJournal Hunter's Journal}
 * becomes a {@linkplain #HUNTER Hunter}; a hunter whose lectern no longer holds
 * it goes back to being a librarian. Only villagers that have not traded yet
 * switch (see {@link #onVillagerTick}).
 *
 * <h3>2. Trades, including maps</h3>
 * Hunters sell warding supplies and, at the higher levels, maps to structures
 * in the {@link #ON_CROSSROADS_MAPS} and {@link #ON_HELL_GATE_MAPS} tags, located
 * with {@code ServerLevel.findNearestMapStructure} and marked with a red X.
 */
public final class WaywardVillagers {
    private WaywardVillagers() {}

    /**
     * The Hunter entry below claims a librarian lectern as its job site, but its second predicate
     * is always false, so no villager takes it up by finding a workstation. This file sets it from
     * the lectern's book. Entries exist only once register(modBus) has run.
     */
    private static final DeferredRegister<VillagerProfession> PROFESSIONS =
            DeferredRegister.create(Registries.VILLAGER_PROFESSION, "waywardcraft");

    /** Works at the librarian's lectern. */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> HUNTER =
            PROFESSIONS.register("hunter", () -> new VillagerProfession(
                    "hunter",
                    holder -> holder.is(PoiTypes.LIBRARIAN),
                    holder -> false,
                    ImmutableSet.of(), ImmutableSet.of(),
                    SoundEvents.VILLAGER_WORK_LIBRARIAN));

    /**
     * Compared against the string form of Patchouli's book component, so it must print exactly as
     * waywardcraft:hunters_journal.
     */
    private static final ResourceLocation HUNTERS_JOURNAL =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "hunters_journal");
    private static final ResourceLocation PATCHOULI_BOOK =
            ResourceLocation.fromNamespaceAndPath("patchouli", "book");

    /** Structures a hunter's maps can point to. */
    public static final TagKey<Structure> ON_CROSSROADS_MAPS = TagKey.create(Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "on_crossroads_maps"));
    public static final TagKey<Structure> ON_HELL_GATE_MAPS = TagKey.create(Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "on_hell_gate_maps"));

    // ---- wiring ----

    public static void register(IEventBus modBus) {
        PROFESSIONS.register(modBus);
        // Trade lists are filled when NeoForge fires VillagerTradesEvent, so this listener must be
        // in place before that happens.
        NeoForge.EVENT_BUS.addListener(WaywardVillagers::onTrades);
        NeoForge.EVENT_BUS.addListener(WaywardVillagers::onVillagerTick);
    }

    /**
     * Is this item Patchouli's Hunter's Journal?
     * The book id is read from Patchouli's data component, looked up by registry
     * name so there is no hard dependency on Patchouli.
     */
    public static boolean isHuntersJournal(ItemStack stack) {
        // An empty lectern slot is never a journal.
        if (stack.isEmpty()) return false;
        // Without Patchouli the component type is absent and nothing is a journal.
        DataComponentType<?> patchouli = BuiltInRegistries.DATA_COMPONENT_TYPE.get(PATCHOULI_BOOK);
        Object book = patchouli == null ? null : stack.get(patchouli);
        // Matches by string form, so any component value that prints as the journal id counts.
        return book != null && HUNTERS_JOURNAL.toString().equals(book.toString());
    }

    /**
     * Picks librarian or hunter for a villager taking its first job, depending
     * on whether its lectern holds the Hunter's Journal. Returns the candidate
     * unchanged in every other case.
     */
    public static VillagerData professionFor(Villager v, VillagerData candidate) {
        VillagerProfession want = candidate.getProfession();
        // Every other profession passes through untouched.
        if (want != VillagerProfession.LIBRARIAN && want != HUNTER.get()) return candidate;
        // Also skipped when the villager has not ticked yet. Data applied before its first tick,
        // such as on load, keeps whatever profession it carries.
        if (v.getVillagerData().getProfession() != VillagerProfession.NONE || v.tickCount <= 0) {
            return candidate; // only a villager taking its first job
        }
        if (!(v.level() instanceof ServerLevel level)) return candidate;
        // hasMemoryValue is checked first, so a missing JOB_SITE memory gives an empty site
        // instead of being fetched.
        Optional<GlobalPos> site = v.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE)
                ? v.getBrain().getMemory(MemoryModuleType.JOB_SITE) : Optional.empty();
        // A site in another dimension or an unloaded chunk is left alone rather than read, so no
        // chunk is loaded just to look at a lectern.
        if (site.isEmpty() || site.get().dimension() != level.dimension()
                || !level.isLoaded(site.get().pos())) {
            return candidate;
        }
        if (!(level.getBlockEntity(site.get().pos()) instanceof LecternBlockEntity lectern)) {
            return candidate;
        }
        boolean journal = isHuntersJournal(lectern.getBook());
        // The switch works both ways: the journal turns a librarian into a hunter, and a plain
        // lectern turns a hunter back.
        if (journal && want == VillagerProfession.LIBRARIAN) return candidate.setProfession(HUNTER.get());
        if (!journal && want == HUNTER.get()) return candidate.setProfession(VillagerProfession.LIBRARIAN);
        return candidate;
    }

    /**
     * Re-reads the lectern every 40 ticks and switches an untraded librarian or
     * hunter to match the book on it.
     */
    private static void onVillagerTick(EntityTickEvent.Post event) {
        // The villager id offsets the 40-tick check so villagers are not all checked on the same
        // tick. For example, id 7 checks at tickCount 33, 73, 113.
        if (!(event.getEntity() instanceof Villager v)
                || !(v.level() instanceof ServerLevel level)
                || (v.tickCount + v.getId()) % 40 != 0) {
            return;
        }
        VillagerProfession now = v.getVillagerData().getProfession();
        boolean hunter = now == HUNTER.get();
        // Only librarians and hunters are ever switched here.
        if (!hunter && now != VillagerProfession.LIBRARIAN) return;
        // Only villagers that have not traded yet (xp 0) switch.
        if (v.getVillagerXp() > 0) return;
        Optional<GlobalPos> site = v.getBrain().getMemory(MemoryModuleType.JOB_SITE);
        if (site.isEmpty() || site.get().dimension() != level.dimension()) return;
        BlockPos pos = site.get().pos();
        if (!level.isLoaded(pos)) return;
        if (!(level.getBlockEntity(pos) instanceof LecternBlockEntity lectern)) return;
        boolean journal = isHuntersJournal(lectern.getBook());
        // Profession already matches the book, so there is nothing to do.
        if (journal == hunter) return;
        v.setVillagerData(v.getVillagerData().setProfession(
                journal ? HUNTER.get() : VillagerProfession.LIBRARIAN));
        v.setOffers(null); // rebuild from the new profession's level-1 pool
        // Six happy-villager particles spread 0.3 blocks around a point 0.3 above the eyes, with
        // zero speed.
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                v.getX(), v.getEyeY() + 0.3, v.getZ(), 6, 0.3, 0.3, 0.3, 0.0);
    }

    // ---- trades ----

    private static void onTrades(VillagerTradesEvent event) {
        // Keys 1 to 5 are the trade levels, novice to master.
        if (event.getType() != HUNTER.get()) return;
        Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = event.getTrades();

        // Novice: salt, and rotten flesh bought back.
        trades.get(1).add(sell(WaywardItems.SALT_ITEM.get(), 12, 1, 16, 2));
        // sell arguments are count, emeralds, max uses and xp. Here 6 rock salt cost 1 emerald,
        // with 16 uses and 2 xp per trade.
        trades.get(1).add(sell(WaywardItems.RAW_ROCK_SALT.get(), 6, 1, 16, 2));
        // The villager takes 24 rotten flesh and pays 1 emerald.
        trades.get(1).add(buy(Items.ROTTEN_FLESH, 24, 1, 16, 2));

        // Apprentice: trap chalk and scent-blocking mixture.
        trades.get(2).add(sell(WaywardItems.DEVILS_TRAP_CHALK.get(), 4, 3, 12, 5));
        trades.get(2).add(sell(WaywardItems.ANGELS_TRAP_CHALK.get(), 4, 3, 12, 5));
        trades.get(2).add(sell(WaywardItems.SCENT_BLOCKING_MIXTURE.get(), 1, 4, 8, 5));

        // Journeyman: fairy chalk, celtic trap blood and silver.
        trades.get(3).add(sell(WaywardItems.FAIRY_TRAP_CHALK.get(), 4, 4, 12, 10));
        trades.get(3).add(sell(WaywardItems.CELTIC_TRAP_BLOOD.get(), 2, 5, 12, 10));
        trades.get(3).add(silver());

        // Expert: devil's trap carpet and a map to the Crossroads.
        trades.get(4).add(sell(WaywardItems.DEVILS_TRAP_CARPET.get(), 1, 6, 8, 15));
        trades.get(4).add(map(ON_CROSSROADS_MAPS, "Map to the Crossroads", 13, 15));

        // Master: salt blocks and a map to a Hell Gate.
        trades.get(5).add(sell(WaywardItems.SALT_BLOCK_ITEM.get(), 4, 5, 12, 30));
        trades.get(5).add(map(ON_HELL_GATE_MAPS, "Map to a Hell Gate", 20, 30));
    }

    /** Sells an item for emeralds. */
    private static VillagerTrades.ItemListing sell(Item item, int count, int emeralds,
                                                   int maxUses, int xp) {
        return (trader, random) -> new MerchantOffer(
                new ItemCost(Items.EMERALD, emeralds), new ItemStack(item, count),
                maxUses, xp, 0.05f);
    }

    /** Buys an item for emeralds. */
    private static VillagerTrades.ItemListing buy(Item item, int count, int emeralds,
                                                  int maxUses, int xp) {
        return (trader, random) -> new MerchantOffer(
                new ItemCost(item, count), new ItemStack(Items.EMERALD, emeralds),
                maxUses, xp, 0.05f);
    }

    /** Silver: the first item in c:ingots/silver, or iron ingots when none is tagged. */
    private static VillagerTrades.ItemListing silver() {
        return (trader, random) -> {
            // The tag is read each time an offer is made, so the item follows whatever the tag
            // holds at that moment. Tag order decides which item comes first.
            TagKey<Item> silverIngots = TagKey.create(Registries.ITEM,
                    ResourceLocation.fromNamespaceAndPath("c", "ingots/silver"));
            // An absent tag and an empty tag both fall back to iron ingots.
            Item item = BuiltInRegistries.ITEM.getTag(silverIngots)
                    .flatMap(set -> set.stream().findFirst())
                    .map(h -> h.value())
                    .orElse(Items.IRON_INGOT);
            // 2 ingots for 3 emeralds, 12 uses and 10 xp, with the same 0.05 price multiplier as
            // the other plain trades.
            return new MerchantOffer(new ItemCost(Items.EMERALD, 3), new ItemStack(item, 2), 12, 10, 0.05f);
        };
    }

    /**
     * A map to the nearest structure in {@code destination}, found with
     * {@code findNearestMapStructure}, marked with a red X and named
     * {@code name}. If no such structure is found, no offer is made.
     */
    private static VillagerTrades.ItemListing map(TagKey<Structure> destination,
                                                  String name, int emeralds, int xp) {
        return (trader, random) -> {
            // A null offer means the listing adds nothing.
            if (!(trader.level() instanceof ServerLevel level)) return null;
            // Runs when the offer is generated, so each map points to the structure nearest this
            // trader at that time, searched with radius 100.
            BlockPos at = level.findNearestMapStructure(destination, trader.blockPosition(), 100, true);
            if (at == null) return null;
            // The map is centred on the target at scale 2, with position tracking and unlimited
            // tracking on.
            ItemStack map = MapItem.create(level, at.getX(), at.getZ(), (byte) 2, true, true);
            // Fills in the biome preview so the map does not start blank.
            MapItem.renderBiomePreviewMap(level, map);
            // The decoration is keyed "+" on this map.
            MapItemSavedData.addTargetDecoration(map, at, "+", MapDecorationTypes.RED_X);
            map.set(DataComponents.ITEM_NAME, Component.literal(name));
            // Costs emeralds plus a compass. Maps use a 0.2 price multiplier, steeper than the
            // 0.05 of the other trades.
            return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds),
                    Optional.of(new ItemCost(Items.COMPASS)), map, 12, xp, 0.2f);
        };
    }
}
