/*
 * Registers custom Patchouli page types and supplies the page classes, which render the local
 * player's race, reserves, spells, deals, abilities and preferences as markup text plus scribbled
 * buttons. LivePage is the shared base. On display it records a state fingerprint and builds text
 * and buttons. While rendering it re-reads that fingerprint every fifth tick and reinitialises the
 * owning entry when it differs. The ability pages share the static selectedAbility through
 * bindState, so a pick on AbilitiesPage shows on AbilityInfoPage, whose slot buttons send the bind
 * to the server. open() sizes Patchouli config flags to the bindable ability count before the
 * journal opens.
 */
package io.github.gartetec.waywardcraft.client.journal;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.supernaturalcore.soul.SoulAPI;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.impl.SpellStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import vazkii.patchouli.api.PatchouliAPI;
import vazkii.patchouli.client.book.BookPage;
import vazkii.patchouli.client.book.ClientBookRegistry;

/**
 * Custom Patchouli page types for the Journal that render the local player's
 * live data (species, reserves, deals, abilities and settings).
 */
public final class JournalPages {

    /**
     * Only static helpers and nested page classes live here, so the class is never instantiated.
     */
    private JournalPages() {}

    /**
     * Book id of the Journal: fitPowerPages looks it up in BookRegistry, open() passes it to
     * Patchouli, and the deals button opens its deal_details entry.
     */
    public static final ResourceLocation JOURNAL =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "journal");
    /**
     * Used both as the book id for the lore links in journalButton and as the item registry id of
     * the standalone Hunter's Journal item in hasHuntersJournal.
     */
    public static final ResourceLocation HUNTERS_JOURNAL =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "hunters_journal");

    /**
     * Upper bound on ability pages in the journal. The first page always
     * shows; the rest are switched on by config flags.
     */
    public static final int POWER_PAGES = 15;
    /**
     * Set after fitPowerPages reloads the Journal once. Until then a reload runs even when no flag
     * changed, so the first open builds the ability pages from the current flags.
     */
    private static boolean powerPagesBuilt;

    /**
     * Each put maps a waywardcraft:status_* type id to a class. Patchouli then builds that class
     * for any page of that type in the book data.
     */
    public static void register() {
        ClientBookRegistry.INSTANCE.pageTypes.put(id("status_species"), SpeciesPage.class);
        ClientBookRegistry.INSTANCE.pageTypes.put(id("status_magic"), MagicPage.class);
        ClientBookRegistry.INSTANCE.pageTypes.put(id("status_special"), SpecialPage.class);
        ClientBookRegistry.INSTANCE.pageTypes.put(id("status_deals"), DealsPage.class);
        ClientBookRegistry.INSTANCE.pageTypes.put(id("status_deal_details"), DealDetailsPage.class);
        ClientBookRegistry.INSTANCE.pageTypes.put(id("status_abilities"), AbilitiesPage.class);
        ClientBookRegistry.INSTANCE.pageTypes.put(id("status_ability_info"), AbilityInfoPage.class);
        ClientBookRegistry.INSTANCE.pageTypes.put(id("status_settings"), SettingsPage.class);
        ClientBookRegistry.INSTANCE.pageTypes.put(id("status_karma"), KarmaPage.class);
    }

    /**
     * Every page type, entry and link id built here sits under the waywardcraft namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", path);
    }

    /** Opens the journal, after sizing the ability pages to the player's powers. */
    public static void open() {
        // Page conditions are only applied when the book loads, so the flags
        // are set right before the book GUI opens.
        fitPowerPages();
        PatchouliAPI.get().openBookGUI(JOURNAL);
    }

    /**
     * Shows as many ability pages as the player's bindable abilities need,
     * 7 abilities to a page, by setting the config flags that gate them.
     */
    private static void fitPowerPages() {
        // With no local player (no world loaded), the flags keep their last values and no reload
        // happens.
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // Ceiling division of the bindable count by 7, clamped to 1..POWER_PAGES. For example, 15
        // abilities give (15+6)/7 = 3 pages, 0 abilities give 0, which is raised to 1, and 200
        // give 29, which is capped at 15.
        int needed = Math.max(1, Math.min(POWER_PAGES, (bindable(player).size() + AbilitiesPage.PER_PAGE - 1)
                / AbilitiesPage.PER_PAGE));

        boolean changed = false;
        // Page 0 has no flag, so the loop covers flags 1 to 14. With needed = 3, flags 1 and 2
        // become true and 3 to 14 false.
        for (int i = 1; i < POWER_PAGES; i++) {
            String flag = "waywardcraft_ability_page_" + i;
            boolean want = i < needed;
            // Writing only flags that differ keeps changed false when the layout already fits,
            // which avoids an extra book reload.
            if (PatchouliAPI.get().getConfigFlag(flag) != want) {
                PatchouliAPI.get().setConfigFlag(flag, want);
                changed = true;
            }
        }
        // The book has to reload its contents for changed flags to take effect.
        var book = vazkii.patchouli.common.book.BookRegistry.INSTANCE.books.get(JOURNAL);
        // The reload is skipped if the book is not registered or the player has no level.
        // powerPagesBuilt then stays false, so the next open tries again.
        if ((changed || !powerPagesBuilt) && book != null && player.level() != null) {
            // Only reload when a flag changed or the book was never built here.
            book.reloadContents(player.level(), false);
            powerPagesBuilt = true;
        }
    }

    /** Whether the player holds the Hunter's Journal (or is in creative); gates the journal buttons. */
    static boolean hasHuntersJournal(net.minecraft.client.player.LocalPlayer player) {
        // Accepts creative mode, the standalone `hunters_journal` item, or a
        // Patchouli `guide_book` whose `patchouli:book` component names the Hunter's Journal.
        var standalone = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(HUNTERS_JOURNAL);
        // Creative mode returns before any inventory scan.
        if (player.isCreative()) return true;
        // A fresh one-item stack of the standalone item is the probe passed to the inventory
        // check.
        if (standalone != null && player.getInventory().contains(new net.minecraft.world.item.ItemStack(standalone)))
            return true;
        // A guide book matches only when its patchouli:book component names the Hunter's Journal,
        // as on the journal given at first join. A book without it never matches.
        return player.getInventory().contains(s -> s.is(
                net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                        net.minecraft.resources.ResourceLocation.parse("patchouli:guide_book")))
                && io.github.gartetec.waywardcraft.registry.WaywardVillagers.isHuntersJournal(s));
    }

    /** The Hunter's Journal entry describing this player's species, so the
     *  Status page can hand off to it instead of re-explaining. Human until a
     *  supernatural Race is attached. */
    static net.minecraft.resources.ResourceLocation raceEntry(net.minecraft.client.player.LocalPlayer player) {
        // An absent race instance becomes null here and leads to the human entry.
        var race = io.github.gartetec.supernaturalcore.race.api.RaceAPI.getRaceFrom(player).getRace()
                .map(io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance::getRace).orElse(null);
        // The order of these checks decides the entry when a race fits several tests. Ghost,
        // angelic and demon races are matched before the MonsterRace and UndeadRace type checks.
        if (race == null || race == io.github.gartetec.waywardcraft.registry.WaywardRaces.HUMAN.get())
            return id("human");
        if (io.github.gartetec.waywardcraft.races.RaceUtil.isGhostRace(race)) return id("ghost");
        if (io.github.gartetec.waywardcraft.races.RaceUtil.isAngelicRace(race)) return id("angel");
        if (io.github.gartetec.waywardcraft.races.RaceUtil.isDemonRace(race)) return id("demon");
        // For a monster race, the entry path is the id of its kind.
        if (race instanceof io.github.gartetec.waywardcraft.races.monster.MonsterRace m)
            return id(m.getKind().id());
        if (race instanceof io.github.gartetec.waywardcraft.races.undead.UndeadRace) return id("undead");
        // Any other race whose registry path starts with "graceless" goes to that entry.
        // Everything left falls to becoming_supernatural.
        if (race.getRegistryName() != null
                && race.getRegistryName().getPath().startsWith("graceless")) return id("graceless");
        return id("becoming_supernatural");
    }

    // ---- base: re-renders its text whenever the underlying data changes ----

    public abstract static class LivePage extends BookPage {
        /**
         * Null until the first onDisplayed. render and mouseClicked skip it while it is null.
         */
        private transient vazkii.patchouli.client.book.gui.BookTextRenderer text;
        /**
         * Cached from textTop() on each display and used as the renderer's vertical offset.
         */
        private transient int textTop;
        /**
         * The fingerprint taken at the last build. render compares fresh stateKey values against
         * it.
         */
        private transient String lastState;
        /** The entry that displayed this page, kept so a data change can rebuild it. */
        private transient vazkii.patchouli.client.book.gui.GuiBookEntry shownIn;

        /** Build the page's content. Called on display (local player is set). */
        protected abstract String buildText(LocalPlayer player);

        /** Where the body text starts, below any live widgets. */
        protected int textTop() { return 0; }

        /** Adds the page's buttons. Called on display, relative to the page origin. */
        protected void buildButtons(LocalPlayer player, vazkii.patchouli.client.book.gui.GuiBookEntry parent) {}

        /** A fingerprint of the data this page renders, so it can re-render when
         *  the data changes without a close/reopen. Empty for pages with static
         *  content. */
        protected String stateKey(LocalPlayer player) { return ""; }

        @Override
        public void onDisplayed(vazkii.patchouli.client.book.gui.GuiBookEntry parent, int left, int top) {
            // The fingerprint is taken in the same call that builds the text, so the first poll
            // only rebuilds after a real change. Without a player the text is empty and no buttons
            // are added.
            super.onDisplayed(parent, left, top);
            var player = Minecraft.getInstance().player;
            this.textTop = textTop();
            this.shownIn = parent;
            this.lastState = player == null ? "" : stateKey(player);
            this.text = new vazkii.patchouli.client.book.gui.BookTextRenderer(parent,
                    Component.literal(player == null ? "" : buildText(player)), 0, textTop);
            if (player != null) buildButtons(player, parent);
        }

        @Override
        public void render(net.minecraft.client.gui.GuiGraphics gui, int mouseX, int mouseY, float pticks) {
            super.render(gui, mouseX, mouseY, pticks);
            // The live text is drawn after the base page, over its background.
            if (text != null) text.render(gui, mouseX, mouseY, pticks);
            var player = Minecraft.getInstance().player;
            if (player == null || shownIn == null) return;
            // Poll every few ticks and rebuild the whole entry (text and
            // buttons) only when the fingerprint changed.
            if (player.tickCount % 5 != 0) return;
            String now = stateKey(player);
            if (now.equals(lastState)) return;
            lastState = now;
            // tell queues the init on the client's task queue, so the entry is not rebuilt in the
            // middle of the render pass.
            Minecraft.getInstance().tell(shownIn::init);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Links inside the markup text get the click before the page's own handling.
            if (text != null && text.click(mouseX, mouseY, button)) return true;
            return super.mouseClicked(mouseX, mouseY, button);
        }

        /** The "full account" button that opens the in-depth lore entry in the
         *  Hunter's Journal. Only when the player owns the journal — otherwise
         *  the link points at a book they cannot open. */
        protected void journalButton(LocalPlayer player, String label,
                net.minecraft.resources.ResourceLocation entry, int y) {
            // The button is 116 wide, the same width as the other full-width buttons on these
            // pages.
            if (!hasHuntersJournal(player)) return;
            addButton(new ScribbledButton(0, y, 116, 16, Component.literal(label),
                    b -> PatchouliAPI.get().openBookEntry(HUNTERS_JOURNAL, entry, 0)));
        }

        /** Bold heading markup followed by a line break. */
        protected static String heading(String s) {
            // $(bold) starts bold, $() resets formatting and $(br) breaks the line. For example,
            // heading("Deals") gives "$(bold)Deals$()$(br)".
            return "$(bold)" + s + "$()$(br)";
        }
    }

    // ===================================================================
    //  Status — Species
    // ===================================================================

    public static class SpeciesPage extends LivePage {
        /**
         * SpeciesPage keeps the empty stateKey, so polling never rebuilds it. Its text only
         * changes when the entry is displayed again.
         */
        @Override
        protected String buildText(LocalPlayer player) {
            // With no race instance attached, the page shows the human text and returns early.
            SupernaturalRaceInstance inst =
                    RaceAPI.getRaceFrom(player).getRace().orElse(null);
            StringBuilder sb = new StringBuilder();
            if (inst == null) {
                sb.append(heading("Human"))
                  .append("No supernatural blood \u2014 yet. See $(bold)Becoming ")
                  .append("Supernatural$() in the Hunter's Journal.");
                return sb.toString();
            }
            var race = inst.getRace();
            // A race without a display name falls back to the path of its registry id.
            String name = race.getName() != null
                    ? race.getName().getString()
                    : inst.getRaceId().getPath();
            sb.append(heading(name));
            sb.append("Difficulty: ").append(race.getDifficulty().asText().getString()).append("$(br)");
            // A null or empty variant is left out entirely.
            if (inst.getVariant() != null && !inst.getVariant().isEmpty()) {
                sb.append("Variant: ").append(inst.getVariant()).append("$(br)");
            }
            sb.append("$(br)");
            if (race.getRaceDescription() != null) {
                sb.append(race.getRaceDescription().getString()).append("$(br2)");
            }
            sb.append("$(o)Intrinsic powers:$()$(br)");
            // Intrinsic abilities without a name are skipped, so the list can be empty under its
            // heading.
            for (var a : race.getIntrinsicAbilities(inst, player)) {
                if (a.getName() != null) sb.append(" \u2022 ").append(a.getName().getString()).append("$(br)");
            }
            return sb.toString();
        }

        @Override
        protected void buildButtons(LocalPlayer player, vazkii.patchouli.client.book.gui.GuiBookEntry parent) {
            // Hands off to the player's species entry in the Hunter's Journal.
            journalButton(player, "Read more in the Hunter's Journal", raceEntry(player), 114);
            addButton(new ScribbledButton(0, 138, 116, 16, Component.literal("Skill trees"),
                    b -> Minecraft.getInstance().setScreen(new io.github.gartetec.waywardcraft.client.screen.SkillTreeScreen())));
        }
    }

    // ===================================================================
    //  Status — Magic
    // ===================================================================

    public static class MagicPage extends LivePage {
        /**
         * MagicPage keeps the empty stateKey, so its reserves and cooldowns are the values read
         * when the entry was displayed.
         */
        @Override
        protected String buildText(LocalPlayer player) {
            StringBuilder sb = new StringBuilder(heading("Reserves"));
            // The int casts truncate, so 12.9 energy shows as 12.
            sb.append("Energy: $(bold)").append((int) EnergyAPI.getEnergy(player))
              .append(" / ").append((int) EnergyAPI.getMaxEnergy(player)).append("$()$(br)");
            // Grace and Soul lines only appear when their maximum is above zero.
            if (GraceAPI.getMaxGrace(player) > 0) {
                sb.append("Grace: $(bold)").append((int) GraceAPI.getGrace(player))
                  .append(" / ").append((int) GraceAPI.getMaxGrace(player)).append("$()$(br)");
            }
            if (SoulAPI.getMaxSoul(player) > 0) {
                sb.append("Soul: $(bold)").append((int) SoulAPI.getSoul(player))
                  .append(" / ").append((int) SoulAPI.getMaxSoul(player)).append("$()$(br)");
            }
            sb.append("$(br)").append("$(o)Spells you know:$()$(br)");
            SpellStorage spells = SpellAPI.getSpellsFrom(player);
            int n = 0;
            // If the spell storage is null, n stays 0 and the "none yet" line is shown.
            if (spells != null) {
                for (ResourceLocation sid : spells.getKnownSpells()) {
                    Spell s = SpellAPI.getSpellRegistry().get(sid);
                    // Known ids missing from the spell registry are skipped and do not count
                    // toward the cap.
                    if (s == null) continue;
                    // At most 9 spells are listed. With 12 known spells, the tenth appends an
                    // ellipsis and the loop stops. With exactly 9, no ellipsis appears.
                    if (n >= 9) { sb.append(" \u2026$(br)"); break; }
                    sb.append(" \u2022 ").append(s.getName().getString());
                    int cd = spells.getCooldown(s);
                    // Cooldown ticks are divided by 20 in integer division, so 39 ticks shows as
                    // 1s. Spells with no cooldown get no suffix.
                    if (cd > 0) sb.append(" $(#a33)(").append(cd / 20).append("s)$()");
                    sb.append("$(br)");
                    n++;
                }
            }
            // n is also 0 when every known id is unregistered, so that case reads "none yet" too.
            if (n == 0) sb.append(" none yet \u2014 see your school of magic's tree.$(br)");
            return sb.toString();
        }

        @Override
        protected void buildButtons(LocalPlayer player, vazkii.patchouli.client.book.gui.GuiBookEntry parent) {
            journalButton(player, "About spells", id("spells"), 114);
            // The school is picked with bestFor when the button is pressed, not when the page is
            // built.
            addButton(new ScribbledButton(0, 138, 116, 16, Component.literal("Magic tree"),
                    b -> Minecraft.getInstance().setScreen(new io.github.gartetec.waywardcraft.client.screen.SkillTreeScreen(
                            io.github.gartetec.waywardcraft.magic.MagicSchool.bestFor(Minecraft.getInstance().player).tree()))));
        }
    }

    // ===================================================================
    //  Status — Special (Special Child sips, Mark of Cain, Arch Angel, extra abilities)
    // ===================================================================

    public static class SpecialPage extends LivePage {
        @Override
        protected String buildText(LocalPlayer player) {
            StringBuilder sb = new StringBuilder(heading("Special"));
            SupernaturalRaceInstance inst = RaceAPI.getRaceFrom(player).getRace().orElse(null);
            boolean any = false;

            // A custom name on the player is shown in bold above the traits.
            if (player.getCustomName() != null) {
                sb.append("$(bold)").append(player.getCustomName().getString()).append("$()$(br)");
            }
            // Skill points double as trait markers here: a positive amount of a currency means the
            // player has that trait.
            if (io.github.gartetec.akosevilskilltree.SkillAPI.getPoints(player,
                    io.github.gartetec.waywardcraft.races.special_child.SpecialChild.CUR_SPECIAL) > 0) {
                StringBuilder kinds = new StringBuilder();
                // Every SpecialType with positive points adds its title. The comma goes only
                // before the second and later titles, so two types read "A, B".
                for (var t : io.github.gartetec.waywardcraft.races.special_child.SpecialType.values())
                    if (io.github.gartetec.akosevilskilltree.SkillAPI.getPoints(player,
                            io.github.gartetec.waywardcraft.races.special_child.SpecialChild.currencyFor(t)) > 0)
                        kinds.append(kinds.length() > 0 ? ", " : "").append(t.title());
                sb.append(" \u2022 Special Child")
                  .append(kinds.length() > 0 ? " (" + kinds + ")" : "").append("$(br)");
                // The sip count is printed whenever the Special Child line is, even when it is 0.
                sb.append("   ")
                  .append(io.github.gartetec.akosevilskilltree.SkillAPI.getPoints(player,
                          io.github.gartetec.waywardcraft.races.special_child.SpecialChild.CUR_SIPS))
                  .append(" sips of demon blood$(br)");
                any = true;
            }
            // Mark of Cain takes precedence: "Mark Compatible" only shows when the mark itself is
            // absent.
            if (io.github.gartetec.akosevilskilltree.SkillAPI.getPoints(player,
                    io.github.gartetec.waywardcraft.races.mark.MarkOfCain.CUR_MARK) > 0) {
                sb.append(" \u2022 The Mark of Cain$(br)"); any = true;
            } else if (io.github.gartetec.akosevilskilltree.SkillAPI.getPoints(player,
                    io.github.gartetec.waywardcraft.races.mark.MarkOfCain.CUR_COMPATIBLE) > 0) {
                sb.append(" \u2022 Mark Compatible$(br)"); any = true;
            }
            if (io.github.gartetec.akosevilskilltree.SkillAPI.getPoints(player,
                    io.github.gartetec.waywardcraft.races.special_child.SpecialChild.CUR_CANDIDATE) > 0) {
                sb.append(" \u2022 Arch Angel Candidate$(br)"); any = true;
            }
            // Every learned ability in the SPECIAL category that has a name adds a line.
            for (SupernaturalAbilityInstance a
                    : AbilityAPI.getAbilitiesFrom(player).getLearnedAbilities().values()) {
                if (a.getAbility().getCategory() == SupernaturalAbility.Category.SPECIAL
                        && a.getAbility().getName() != null) {
                    sb.append(" \u2022 ").append(a.getAbility().getName().getString()).append("$(br)");
                    any = true;
                }
            }
            // Open deals, split into souls sold (as mortal) and souls held (as
            // demon), read from the deal views the client already holds.
            java.util.List<io.github.gartetec.waywardcraft.network.S2CDealViewsPayload.View> deals =
                    io.github.gartetec.waywardcraft.client.ClientDeals.views();
            // Only states below 2 count as open. State 2 is shown as collected and 3 as bought
            // back in DealsPage.due, so settled deals are excluded from both counts.
            long sold = deals.stream().filter(v -> !v.asDemon() && v.state() < 2).count();
            long held = deals.stream().filter(io.github.gartetec.waywardcraft.network.S2CDealViewsPayload.View::asDemon)
                    .filter(v -> v.state() < 2).count();
            if (sold > 0) {
                sb.append(" \u2022 $(4)Your soul is sold$()")
                  .append(sold > 1 ? " (" + sold + " deals)" : "")
                  .append(": see $(l:waywardcraft:deals)Deals$()$(br)");
                any = true;
            }
            if (held > 0) {
                // "soul" is pluralised for any count other than 1.
                sb.append(" \u2022 ").append(held).append(" soul")
                  .append(held == 1 ? "" : "s")
                  .append(" owed to you: see $(l:waywardcraft:deals)Deals$()$(br)");
                any = true;
            }
            // The placeholder only replaces the trait list. The italic note below is appended
            // either way.
            if (!any) {
                sb.append("Nothing rare has marked you yet.$(br)");
            }
            sb.append("$(br)$(o)Rare traits and powers \u2014 the Mark of Cain, ")
              .append("the Special Child, a demon's deal \u2014 will be written here as they find you.$()");
            // The Angel tree hint needs a race instance that RaceUtil reports as angelic.
            if (inst != null && io.github.gartetec.waywardcraft.races.RaceUtil.isAngelicRace(inst.getRace())) {
                sb.append("$(br2)Grace reparation and your true form are in the Angel tree.");
            }
            return sb.toString();
        }
    }

    // ===================================================================
    //  Journal — Deals (the ledger of who holds what of you, and what of them)
    // ===================================================================

    public static class DealsPage extends LivePage {
        /**
         * Each section lists at most five deals. Extra deals are summarised as "...and N more".
         */
        private static final int MAX_SOLD = 5;
        private static final int MAX_HELD = 5;

        @Override
        protected String buildText(LocalPlayer player) {
            StringBuilder sb = new StringBuilder(heading("Deals"));
            java.util.List<io.github.gartetec.waywardcraft.network.S2CDealViewsPayload.View> views =
                    io.github.gartetec.waywardcraft.client.ClientDeals.views();
            if (views.isEmpty()) {
                sb.append("No deals. Keep it that way.$(br2)")
                  .append("$(o)A crossroads demon waits where two forest roads cross.$()");
                return sb.toString();
            }
            java.util.List<io.github.gartetec.waywardcraft.network.S2CDealViewsPayload.View> sold =
                    views.stream().filter(v -> !v.asDemon()).toList();
            java.util.List<io.github.gartetec.waywardcraft.network.S2CDealViewsPayload.View> held =
                    views.stream().filter(io.github.gartetec.waywardcraft.network.S2CDealViewsPayload.View::asDemon).toList();

            if (!sold.isEmpty()) {
                sb.append("$(bold)Your soul$()$(br)");
                for (int i = 0; i < Math.min(MAX_SOLD, sold.size()); i++) {
                    var v = sold.get(i);
                    sb.append(" \u2022 ")
                      .append(v.hell() ? "$(4)" + v.other() + "$()" : v.other())
                      .append(": ").append(due(v)).append("$(br)");
                }
                if (sold.size() > MAX_SOLD)
                    sb.append("   ...and ").append(sold.size() - MAX_SOLD).append(" more$(br)");
            }
            if (!held.isEmpty()) {
                // The blank line before this section is only added when the sold section was
                // written.
                sb.append(sold.isEmpty() ? "" : "$(br)").append("$(bold)Souls owed to you$()$(br)");
                for (int i = 0; i < Math.min(MAX_HELD, held.size()); i++) {
                    var v = held.get(i);
                    sb.append(" \u2022 ").append(v.other()).append(": ")
                      .append(due(v)).append("$(br)");
                }
                if (held.size() > MAX_HELD)
                    sb.append("   ...and ").append(held.size() - MAX_HELD).append(" more$(br)");
                // Only unsettled held deals count. Each costs 5 * 3 = 15 max energy, so 2 open
                // deals read 30.
                long open = held.stream().filter(v -> v.state() < 2).count();
                if (open > 0)
                    sb.append("$(o)Holding them costs you ")
                      .append(5 * 3 * open)
                      .append(" max energy until they are settled.$()");
            }
            return sb.toString();
        }

        @Override
        protected void buildButtons(LocalPlayer player, vazkii.patchouli.client.book.gui.GuiBookEntry parent) {
            // The details button appears only when there is at least one deal. This reads the
            // views separately from buildText.
            if (io.github.gartetec.waywardcraft.client.ClientDeals.views().isEmpty()) return;
            addButton(new ScribbledButton(0, 138, 116, 16,
                    Component.literal("What each one says"),
                    b -> PatchouliAPI.get().openBookEntry(JOURNAL, id("deal_details"), 0)));
        }

        /**
         * State 1 is due, 2 collected, 3 bought back. Any other state is shown as a countdown to
         * dueAt.
         */
        static String due(io.github.gartetec.waywardcraft.network.S2CDealViewsPayload.View v) {
            return switch (v.state()) {
                case 1 -> "$(4)due now$()";
                case 2 -> "collected";
                case 3 -> "bought back";
                // Abbreviate long spans, floor short ones at one minute so the
                // last stretch of the countdown never reads "0 min".
                default -> {
                    // dueAt is compared with the clock in epoch seconds. 7500 s left gives "2h
                    // 5m", 3599 s gives "59 min", 30 s gives "1 min", and a past due time gives 0,
                    // which shows as "1 min".
                    long left = Math.max(0, v.dueAt() - System.currentTimeMillis() / 1000);
                    yield "due in " + (left >= 3600
                            ? (left / 3600) + "h " + (left % 3600) / 60 + "m"
                            : Math.max(1, left / 60) + " min");
                }
            };
        }

        @Override
        protected String stateKey(LocalPlayer player) {
            // The fingerprint combines the deal data version with the current minute, so polling
            // rebuilds the page on any deal change and once a minute to refresh countdowns.
            return io.github.gartetec.waywardcraft.client.ClientDeals.version()
                    + ":" + System.currentTimeMillis() / 60000;
        }
    }

    // ===================================================================
    //  Journal — Deal details (one deal per page, paged)
    // ===================================================================

    public static class DealDetailsPage extends LivePage {
        /**
         * Static, so the chosen deal is shared by all instances and kept across rebuilds and
         * reopening the book.
         */
        private static int selected;

        @Override
        protected String buildText(LocalPlayer player) {
            java.util.List<io.github.gartetec.waywardcraft.network.S2CDealViewsPayload.View> views =
                    io.github.gartetec.waywardcraft.client.ClientDeals.views();
            if (views.isEmpty()) return heading("Deals") + "No deals.";
            // floorMod brings a stale index back into range. With 3 deals, an index of 4 becomes 1
            // and -1 becomes 2.
            selected = Math.floorMod(selected, views.size());
            var v = views.get(selected);
            StringBuilder sb = new StringBuilder(
                    heading("Deal " + (selected + 1) + " of " + views.size()));
            sb.append("$(o)With ").append(v.hell() ? "$(4)" + v.other() + "$()" : v.other())
              .append("$()$(br2)");
            sb.append("$(o)").append(v.asDemon() ? "What you gave them:" : "What you were given:")
              .append("$()$(br)");
            // The summary is split on ", " into bullet lines. Blank pieces, such as from an empty
            // summary, are dropped.
            for (String term : v.summary().split(", "))
                if (!term.isBlank()) sb.append(" \u2022 ").append(term).append("$(br)");
            // The location line is only added when lastKnown is non-empty. demonDead picks the
            // wording.
            if (!v.lastKnown().isEmpty())
                sb.append("$(br)")
                  .append(v.demonDead() ? "The demon died near " : "The demon was last seen at ")
                  .append(v.lastKnown());
            return sb.toString();
        }

        @Override
        protected void buildButtons(LocalPlayer player, vazkii.patchouli.client.book.gui.GuiBookEntry parent) {
            int n = io.github.gartetec.waywardcraft.client.ClientDeals.views().size();
            // With fewer than two deals there is nothing to page through, so no buttons are added.
            if (n < 2) return;
            // Two 56 px buttons with a 4 px gap fill the 116 px page width.
            int half = 56;
            addButton(new ScribbledButton(0, 138, half, 16,
                    Component.literal("< Previous"), b -> {
                // n is the count captured when the buttons were built. With n = 3, Previous from 0
                // wraps to 2.
                selected = Math.floorMod(selected - 1, n);
                // The rebuild is queued on the client so the entry is not reinitialised inside the
                // click handler. The new index is also part of stateKey.
                Minecraft.getInstance().tell(parent::init);
            }));
            addButton(new ScribbledButton(half + 4, 138, half, 16,
                    Component.literal("Next >"), b -> {
                selected = Math.floorMod(selected + 1, n);
                Minecraft.getInstance().tell(parent::init);
            }));
        }

        @Override
        protected String stateKey(LocalPlayer player) {
            return io.github.gartetec.waywardcraft.client.ClientDeals.version()
                    + ":" + selected + ":" + System.currentTimeMillis() / 60000;
        }
    }

    // ===================================================================
    //  Status -> Abilities: pick a power on one page, press Z, X or C to
    //  bind it to that slot in the active preset.
    // ===================================================================

    /** Learned abilities that have a name and can be bound to a slot. */
    static List<SupernaturalAbilityInstance> bindable(LocalPlayer player) {
        // The list follows the iteration order of the learned-ability map. fitPowerPages and
        // AbilitiesPage both use it, so their page counts agree.
        List<SupernaturalAbilityInstance> all = new ArrayList<>();
        for (var a : AbilityAPI.getAbilitiesFrom(player).getLearnedAbilities().values())
            if (a.getAbility().getName() != null && a.getAbility().isBindable()) all.add(a);
        return all;
    }

    /** The power picked on the Abilities pages, waiting to be bound to a
     *  slot. Client-only. */
    static net.minecraft.resources.ResourceLocation selectedAbility;

    /** Fingerprint of the active preset, the three slot binds, the selection
     *  and the number of bindable abilities, used by the pages that show binds. */
    static String bindState(LocalPlayer player) {
        // Without keybind data, only the selection and ability count go into the fingerprint.
        io.github.gartetec.supernaturalcore.keybind.KeybindData kb =
                io.github.gartetec.supernaturalcore.keybind.KeybindAPI.getDataFrom(player);
        StringBuilder sb = new StringBuilder();
        if (kb != null) {
            sb.append(kb.getActivePreset());
            for (int i = 0; i < 3; i++)
                sb.append('|').append(kb.getSlotAbility(i));
        }
        // A null slot or selection appends "null". Binding, switching presets, picking a power or
        // learning one therefore changes the string and triggers a rebuild.
        sb.append('#').append(selectedAbility).append('#').append(bindable(player).size());
        return sb.toString();
    }

    /** Details of the selected power, the Z/X/C slot buttons that bind it, and
     *  the preset switcher. */
    public static class AbilityInfoPage extends LivePage {
        @Override
        protected String stateKey(LocalPlayer player) { return bindState(player); }

        @Override
        protected String buildText(LocalPlayer player) {
            io.github.gartetec.supernaturalcore.keybind.KeybindData kb =
                    io.github.gartetec.supernaturalcore.keybind.KeybindAPI.getDataFrom(player);
            // The preset index is 0-based and shown plus one. Without keybind data it reads as
            // preset 1.
            int preset = kb == null ? 0 : kb.getActivePreset();
            SupernaturalAbilityInstance inst = null;
            // The selection is matched against the current bindable abilities. If the selected
            // power is no longer bindable, inst stays null and the prompt text is shown.
            for (SupernaturalAbilityInstance a : bindable(player))
                if (a.getAbility().getRegistryName() != null
                        && a.getAbility().getRegistryName().equals(selectedAbility)) inst = a;

            StringBuilder sb = new StringBuilder(heading("Abilities"));
            // The count of 9 presets is written out here and matches the floorMod 9 used by the
            // arrow buttons.
            sb.append("Preset ").append(preset + 1).append(" of ")
              .append(9)
              .append("$(br2)");
            if (inst == null) {
                sb.append("$(o)Pick a power on the right, then press Z, X or C below to bind it.$()");
            } else {
                sb.append("$(bold)").append(inst.getAbility().getName().getString()).append("$()$(br)");
                if (inst.getAbility().getDescription() != null)
                    sb.append(inst.getAbility().getDescription().getString());
            }
            return sb.toString();
        }

        @Override
        protected void buildButtons(LocalPlayer player, vazkii.patchouli.client.book.gui.GuiBookEntry parent) {
            io.github.gartetec.supernaturalcore.keybind.KeybindData kb =
                    io.github.gartetec.supernaturalcore.keybind.KeybindAPI.getDataFrom(player);
            int preset = kb == null ? 0 : kb.getActivePreset();
            // Three 38 px slot buttons take 114 px of the row.
            int y = 116, w = 38;
            // One button per active slot; pressing it binds the selected power there.
            for (int slot = 0; slot < 3; slot++) {
                final int s = slot;
                String key = io.github.gartetec.waywardcraft.client.WaywardKeybinds.ACTIVE_SLOTS[slot]
                        .getTranslatedKeyMessage().getString();
                net.minecraft.resources.ResourceLocation bound = kb == null ? null : kb.getSlotAbility(slot);
                // Long ability names are cut by shortName. For example, "Shadowstep" (10 chars)
                // becomes "Shadowst…", and an empty slot shows a dash.
                String label = "[" + key + "] " + (bound == null ? "\u2014" : shortName(bound));
                ScribbledButton b = new ScribbledButton(slot * w, y, w, 16, Component.literal(label), btn -> {
                    if (selectedAbility == null) return;
                    // Sends action 0 with the slot index and selected id. Clearing the selection
                    // right away changes bindState, so the next poll rebuilds both pages.
                    io.github.gartetec.supernaturalcore.network.ClientNetwork.sendToServer(
                            new io.github.gartetec.supernaturalcore.network.C2SKeybindPayload(
                                    0,
                                    s, 0, selectedAbility));
                    selectedAbility = null;
                });
                // The button is enabled when there is a selection to bind or a bound power to
                // show. Pressing it with no selection does nothing.
                b.active = selectedAbility != null || bound != null;
                addButton(b);
            }
            // Step through the 9 bind presets; the centre label shows the active one.
            addButton(new ScribbledButton(0, y + 20, 24, 16, Component.literal("\u25c0"),
                    btn -> io.github.gartetec.supernaturalcore.network.ClientNetwork.sendToServer(
                            new io.github.gartetec.supernaturalcore.network.C2SKeybindPayload(
                                    2,
                                    0, Math.floorMod(preset - 1, 9),
                                    net.minecraft.resources.ResourceLocation.withDefaultNamespace("empty"))), true));
            ScribbledButton label = new ScribbledButton(24, y + 20, 68, 16,
                    Component.literal("Preset " + (preset + 1) + " of "
                            + 9),
                    btn -> {}, true);
            // The centre button is disabled and has an empty handler, so it only displays the
            // active preset.
            label.active = false;
            addButton(label);
            // Sends action 2 with the next preset index, wrapping 8 to 0. The left arrow likewise
            // wraps 0 to 8. The label updates when the new preset reaches bindState.
            addButton(new ScribbledButton(92, y + 20, 24, 16, Component.literal("\u25b6"),
                    btn -> io.github.gartetec.supernaturalcore.network.ClientNetwork.sendToServer(
                            new io.github.gartetec.supernaturalcore.network.C2SKeybindPayload(
                                    2,
                                    0, Math.floorMod(preset + 1, 9),
                                    net.minecraft.resources.ResourceLocation.withDefaultNamespace("empty"))), true));
        }

        private static String shortName(net.minecraft.resources.ResourceLocation id) {
            // Ids missing from the ability registry, or abilities without a name, show their id
            // path instead.
            SupernaturalAbility a = AbilityAPI.getAbilityRegistry().get(id);
            String n = a != null && a.getName() != null ? a.getName().getString() : id.getPath();
            return n.length() > 9 ? n.substring(0, 8) + "\u2026" : n;
        }
    }

    /** One page of the ability list, {@link #PER_PAGE} powers each; each row is
     *  a button that selects the power. */
    public static class AbilitiesPage extends LivePage {
        // Seven 18px rows starting at y=16 fit on the page.
        static final int PER_PAGE = 7;
        /**
         * Each row is a 16 px button plus a 2 px gap.
         */
        private static final int ROW = 18;
        /**
         * Not transient, so Gson can set it from the page JSON. Each ability page shows its own
         * block of 7 powers, starting at 0.
         */
        protected int page = 0;
        /**
         * buildText fills this list and buildButtons reads it. onDisplayed calls them in that
         * order, so the rows match the text.
         */
        private final transient List<SupernaturalAbilityInstance> shown = new ArrayList<>();

        @Override
        protected String stateKey(LocalPlayer player) { return bindState(player); }

        @Override
        protected String buildText(LocalPlayer player) {
            shown.clear();
            List<SupernaturalAbilityInstance> all = bindable(player);
            // Page p takes indices p*7 up to p*7+6. For example, page 2 shows entries 14 to 20, or
            // fewer at the end of the list.
            for (int i = page * PER_PAGE; i < all.size() && i < (page + 1) * PER_PAGE; i++)
                shown.add(all.get(i));
            // Same ceiling division as fitPowerPages but without the 15-page cap. For example, 8
            // abilities give 2 pages.
            int pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
            // The first page says nothing is learned yet. A later page past the end of the list
            // says there is nothing more.
            if (shown.isEmpty())
                return heading("Powers") + "$(o)" + (page == 0 ? "Nothing learned yet." : "Nothing more.") + "$()";
            return heading("Powers \u00b7 " + (page + 1) + "/" + pages);
        }

        @Override
        protected void buildButtons(LocalPlayer player, vazkii.patchouli.client.book.gui.GuiBookEntry parent) {
            io.github.gartetec.supernaturalcore.keybind.KeybindData kb =
                    io.github.gartetec.supernaturalcore.keybind.KeybindAPI.getDataFrom(player);
            int y = 16;
            for (SupernaturalAbilityInstance inst : shown) {
                net.minecraft.resources.ResourceLocation aid = inst.getAbility().getRegistryName();
                String name = inst.getAbility().getName().getString();
                // Names longer than 18 chars are cut to 17 plus an ellipsis, so the row fits the
                // 116 px button.
                if (name.length() > 18) name = name.substring(0, 17) + "\u2026";
                // The keys of the slots this power is bound to, shown on its button.
                String keys = "";
                // A power bound to several slots gets one bracketed key per slot, in slot order.
                if (kb != null && aid != null)
                    for (int slot = 0; slot < 3; slot++)
                        if (aid.equals(kb.getSlotAbility(slot)))
                            keys += "[" + io.github.gartetec.waywardcraft.client.WaywardKeybinds.ACTIVE_SLOTS[slot]
                                    .getTranslatedKeyMessage().getString() + "]";
                boolean picked = aid != null && aid.equals(selectedAbility);
                ScribbledButton row = new ScribbledButton(0, y, 116, 16,
                        Component.literal((picked ? "\u25cf " : "") + name + (keys.isEmpty() ? "" : " " + keys)),
                        b -> selectedAbility = picked ? null : aid);
                addButton(row);
                y += ROW;
            }
        }
    }

    // ===================================================================
    //  Settings — client preferences
    // ===================================================================

    public static class SettingsPage extends LivePage {
        @Override
        protected String buildText(LocalPlayer player) {
            return heading("Settings")
                    + "The little page in the corner shows your reserves and "
                    + "the three active slots. Move it, or put it away.";
        }

        @Override
        protected void buildButtons(LocalPlayer player, vazkii.patchouli.client.book.gui.GuiBookEntry parent) {
            // Both buttons replace the book with a new screen.
            addButton(new ScribbledButton(0, 60, 116, 16, Component.literal("Journal HUD\u2026"),
                    b -> Minecraft.getInstance().setScreen(
                            new io.github.gartetec.waywardcraft.client.screen.HudSettingsScreen())));
            // Also opens the skill trees.
            addButton(new ScribbledButton(0, 80, 116, 16, Component.literal("Skill trees\u2026"),
                    b -> Minecraft.getInstance().setScreen(
                            new io.github.gartetec.waywardcraft.client.screen.SkillTreeScreen())));
        }
    }
}
