/*
 * Builds the Species page of the status book. Each init reads the local player's race and
 * abilities, gathers one entry per distinct ability name, and adds two skill-tree buttons plus one
 * inert button per ability whose tooltip carries its description. render then draws the species,
 * variant and difficulty text above those widgets. The race field set by init is what render
 * reads, so the header shows the race as of the last init, which runs on every page switch.
 */
package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.magic.MagicSchool;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.MonsterGrowth;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Your species and everything you can do because of it: every ability in one place, hoverable for
 * what it does, plus buttons that open the species and magic skill trees.
 */
public class SpeciesPage implements StatusPage {
    /**
     * Null when the player has no race; render then prints Human, and the species tree falls back
     * to the monster tree or human.
     */
    private SupernaturalRaceInstance race;
    /**
     * Cleared at the start of each init, so re-showing the page does not stack duplicate entries.
     */
    private final List<AbilityEntry> abilityEntries = new ArrayList<>();

    /**
     * Name becomes the button label and description its hover tooltip.
     */
    private record AbilityEntry(Component name, Component description) {
    }

    @Override
    public void init(StatusScreen screen) {
        Minecraft mc = Minecraft.getInstance();
        race = RaceAPI.getRaceFrom(mc.player).getRace().orElse(null);

        abilityEntries.clear();
        Abilities abilities = AbilityAPI.getAbilitiesFrom(mc.player);
        // Names already listed, compared by plain string. Learned abilities are walked first, so
        // an intrinsic ability sharing a name with a learned one is skipped: learned "Flight" plus
        // intrinsic "Flight" gives one entry with the learned description.
        List<String> seen = new ArrayList<>();
        for (SupernaturalAbilityInstance a : abilities.getLearnedAbilities().values()) {
            // A nameless ability can be neither a dedup key nor a label, so it is left out.
            if (a.getAbility().getName() == null) continue;
            String key = a.getAbility().getName().getString();
            if (seen.contains(key)) continue;
            seen.add(key);
            abilityEntries.add(new AbilityEntry(a.getAbility().getName(), a.getAbility().getDescription()));
        }
        if (race != null) {
            for (SupernaturalAbility ability : race.getIntrinsicAbilities(mc.player)) {
                if (ability.getName() == null) continue;
                String key = ability.getName().getString();
                if (seen.contains(key)) continue;
                seen.add(key);
                abilityEntries.add(new AbilityEntry(ability.getName(), ability.getDescription()));
            }
        }

        // Centres the 140-px button column: a screen 400 wide gives x = 130, spanning 130 to 270.
        int x = screen.width / 2 - 70;
        boolean ghost = race != null && RaceUtil.isGhostRace(race.getRace());
        boolean angel = race != null && RaceUtil.isAngelicRace(race.getRace());
        boolean demon = race != null && RaceUtil.isDemonRace(race.getRace());
        String monsterTree = MonsterGrowth.treeOf(Minecraft.getInstance().player);
        // Precedence is ghost, angel, demon, then the monster growth tree, else human; the id
        // becomes a path under the waywardcraft namespace.
        String speciesTree = ghost ? "ghost" : angel ? "angel" : demon ? "demon"
                : (monsterTree != null ? monsterTree : "human");

        screen.add(Button.builder(Component.literal("Skill Tree"),
                        b -> Minecraft.getInstance().setScreen(new SkillTreeScreen(
                                ResourceLocation.fromNamespaceAndPath("waywardcraft", speciesTree))))
                .bounds(x, 160, 140, 20)
                .tooltip(Tooltip.create(Component.literal("Open the species skill tree.")))
                .build());

        // The magic school that best fits the player, opened the same way the species tree is.
        final MagicSchool school = MagicSchool.bestFor(Minecraft.getInstance().player);
        screen.add(Button.builder(Component.literal("Magic Tree"),
                        b -> Minecraft.getInstance().setScreen(new SkillTreeScreen(school.tree())))
                .bounds(x, 184, 140, 20)
                .tooltip(Tooltip.create(Component.literal("Open the " + school.title() + " skill tree.")))
                .build());

        // Rows start at 214, just under the header drawn at 205 in render, and step 16 px for
        // 14-px buttons, so the third entry sits at 246.
        int by = 214;
        for (AbilityEntry entry : abilityEntries) {
            // Clicking does nothing; the button exists only to show the name and its tooltip.
            screen.add(Button.builder(entry.name(), b -> {
                        })
                        .bounds(x, by, 140, 14)
                        .tooltip(Tooltip.create(entry.description()))
                        .build());
            by += 16;
        }
    }

    @Override
    public void render(GuiGraphics gui, StatusScreen screen, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // Text starts 40 px left of the button column (width/2 - 110 against width/2 - 70).
        int x = screen.width / 2 - 110;
        int y = 34;
        // Each line moves down 12 px; Difficulty lands at 46 without a variant and 58 with one.
        if (race != null) {
            gui.drawString(font, Component.literal("Species: "), x, y, 0xAAAAAA, false);
            gui.drawString(font, race.getDisplayName(), x + 60, y, 0xFFFFFF, false);
            y += 12;
            String variant = race.getVariant();
            if (variant != null) {
                gui.drawString(font, Component.literal("Variant: " + variant), x, y, 0xFFFFFF, false);
                y += 12;
            }
            gui.drawString(font, Component.literal("Difficulty: ").append(race.getDifficulty().asText()),
                    x, y, 0xFFFFFF, false);
        } else {
            gui.drawString(font, Component.literal("Species: Human"), x, y, 0xFFFFFF, false);
        }

        gui.drawString(font, Component.literal("Abilities (hover for info):"), x, 205, 0xAAAAAA, false);
    }
}
