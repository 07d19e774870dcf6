package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.client.journal.JournalPages;
import io.github.gartetec.waywardcraft.client.journal.KarmaPage;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import vazkii.patchouli.api.PatchouliAPI;
import vazkii.patchouli.client.book.ClientBookRegistry;

/** With Patchouli loaded, the status key sizes the journal's ability pages and opens the Patchouli journal. */
class JournalKeyTest {
    static final Start START = Start.boot("--client", "--op", "--with", "patchouli");
    static final Minecraft MC = START.minecraft();
    static final List<SupernaturalAbility> EIGHT = List.of(WaywardAbilities.TELEKINESIS.get(), WaywardAbilities.SMITE.get(),
            WaywardAbilities.POSSESSION.get(), WaywardAbilities.PHASING.get(), WaywardAbilities.TELEPORTATION.get(),
            WaywardAbilities.THERMOKINESIS.get(), WaywardAbilities.AEROKINESIS.get(), WaywardAbilities.SNIFF.get());

    static { FirstLogin.answer(START); }
    /** The Hunter's Journal the first join gave. */
    static final ItemStack HUNTERS_JOURNAL_BOOK = START.player().getInventory().items.stream()
            .filter(s -> s.is(vazkii.patchouli.Patchouli.BOOK.get())).findFirst().orElseThrow().copy();

    @AfterEach
    void restore() {
        Abilities abilities = AbilityAPI.getAbilitiesFrom(START.player());
        EIGHT.forEach(abilities::forgetAbility);
        RaceAPI.getRaceFrom(START.player()).setRace(WaywardRaces.HUMAN.get(), false);
        if (!START.player().getInventory().contains(HUNTERS_JOURNAL_BOOK)) START.player().getInventory().add(HUNTERS_JOURNAL_BOOK.copy());
        START.run("tick 1");
    }

    @Test
    void journalKeyShowsOneAbilityPagePerSevenPowersAndOpensTheJournal() {
        // The client setup registered the journal's page types with Patchouli.
        assertEquals(JournalPages.SpeciesPage.class, ClientBookRegistry.INSTANCE.pageTypes.get(ResourceLocation.parse("waywardcraft:status_species")));
        assertEquals(KarmaPage.class, ClientBookRegistry.INSTANCE.pageTypes.get(ResourceLocation.parse("waywardcraft:status_karma")));
        assertNull(PatchouliAPI.get().getOpenBookGui());

        // Eight powers need two pages: page 0 always shows, flag 1 switches on the second.
        Abilities abilities = AbilityAPI.getAbilitiesFrom(START.player());
        EIGHT.forEach(abilities::learnAbility);
        START.run("tick 1");
        assertEquals(List.of(), START.run("press key.waywardcraft.status_menu")); // no vanilla status screen
        assertEquals(JournalPages.JOURNAL, PatchouliAPI.get().getOpenBookGui());
        assertEquals(List.of(1), shownPageFlags());

        // With the powers forgotten, the next open hides the second page again.
        EIGHT.forEach(abilities::forgetAbility);
        START.run("tick 1");
        START.run("press key.waywardcraft.status_menu");
        assertEquals(List.of(), shownPageFlags());
    }

    private static List<Integer> shownPageFlags() {
        return IntStream.range(1, 15).filter(i -> PatchouliAPI.get().getConfigFlag("waywardcraft_ability_page_" + i)).boxed().toList();
    }

    @Test
    void theSpeciesPageLeadsToTheHuntersJournalOnlyForItsOwner() {
        // The first join gave the journal (a guide book naming it); Patchouli shows the Species page at (20, 30).
        assertTrue(MC.player.getInventory().contains(s -> s.is(vazkii.patchouli.Patchouli.BOOK.get())));
        JournalPages.SpeciesPage page = new JournalPages.SpeciesPage();
        page.onDisplayed(new vazkii.patchouli.client.book.gui.GuiBookEntry(net.minecraft.network.chat.Component.literal("Journal")), 20, 30);
        assertTrue(page.mouseClicked(20 + 58, 30 + 122, 0)); // "Read more in the Hunter's Journal"
        assertEquals(ResourceLocation.parse("waywardcraft:hunters_journal"), PatchouliAPI.get().getOpenBookGui());
        PatchouliAPI.get().closeBookGUI();
        MC.player.getInventory().clearContent();
        page = new JournalPages.SpeciesPage();
        page.onDisplayed(new vazkii.patchouli.client.book.gui.GuiBookEntry(net.minecraft.network.chat.Component.literal("Journal")), 20, 30);
        page.mouseClicked(20 + 58, 30 + 122, 0);
        assertNull(PatchouliAPI.get().getOpenBookGui(), "no journal, no button");
    }

    @Test
    void theJournalsButtonsOpenEntriesTheHuntersJournalHoldsAndAnUnknownBookOpensNothing() {
        // One race for each entry the Species page hands off to: human, ghost, angel, demon, each monster kind,
        // undead, graceless, and the general entry.
        List<String> races = new ArrayList<>(List.of("human", "ghost", "angel", "demon", "ghoul", "graceless_angel", "frankenstein"));
        Stream.of(MonsterKind.values()).map(MonsterKind::id).forEach(races::add);
        for (String race : races) {
            RaceAPI.getRaceFrom(START.player()).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", race)), false);
            START.run("tick 1");
            // A body-less ghost, angel or demon drops what it carries: the page is read as by one who holds the journal.
            if (!MC.player.getInventory().contains(HUNTERS_JOURNAL_BOOK)) MC.player.getInventory().add(HUNTERS_JOURNAL_BOOK.copy());
            JournalPages.SpeciesPage page = new JournalPages.SpeciesPage();
            page.onDisplayed(new vazkii.patchouli.client.book.gui.GuiBookEntry(net.minecraft.network.chat.Component.literal("Journal")), 20, 30);
            assertTrue(page.mouseClicked(20 + 58, 30 + 122, 0), race);
            assertEquals(JournalPages.HUNTERS_JOURNAL, PatchouliAPI.get().getOpenBookGui(), race);
            PatchouliAPI.get().closeBookGUI();
        }
        // The Magic page's "About spells".
        JournalPages.MagicPage magic = new JournalPages.MagicPage();
        magic.onDisplayed(new vazkii.patchouli.client.book.gui.GuiBookEntry(net.minecraft.network.chat.Component.literal("Journal")), 20, 30);
        magic.mouseClicked(20 + 58, 30 + 122, 0);
        assertEquals(JournalPages.HUNTERS_JOURNAL, PatchouliAPI.get().getOpenBookGui());
        PatchouliAPI.get().closeBookGUI();
        PatchouliAPI.get().openBookGUI(ResourceLocation.parse("waywardcraft:no_such_book"));
        assertNull(PatchouliAPI.get().getOpenBookGui());
    }
}
