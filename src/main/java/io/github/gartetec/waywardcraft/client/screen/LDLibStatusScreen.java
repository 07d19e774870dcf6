/*
 * Builds and opens a tabbed status panel with LDLib2 when that mod is loaded, and otherwise opens
 * the vanilla StatusScreen instead. open() lays out a fixed 340 by 280 column holding a title, a
 * row of four tab buttons and four equally tall sections. Each section is filled once, and the tab
 * buttons then switch which one is displayed through show. The species section reads the player's
 * race and abilities. The abilities section stores a clicked ability in the static selected field,
 * and its bind, mode and preset buttons send keybind payloads to the server.
 */
package io.github.gartetec.waywardcraft.client.screen;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.supernaturalcore.keybind.KeybindData;
import io.github.gartetec.supernaturalcore.network.C2SKeybindPayload;
import io.github.gartetec.supernaturalcore.network.ClientNetwork;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.network.C2SOpenSkillTreePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.appliedenergistics.yoga.YogaEdge;
import org.appliedenergistics.yoga.YogaFlexDirection;

public final class LDLibStatusScreen {
    /**
     * Width in pixels of each tab button: four tabs of 76 plus their 4-pixel right margins take
     * 320 of the root's 324-pixel inner width (340 minus 2 * 8 padding).
     */
    private static final int TAB_WIDTH = 76, LINE_COUNT = 10;
    /**
     * Registry id of the ability last clicked in the abilities section, shared by every bind and
     * mode button, which send nothing while it is null.
     */
    private static ResourceLocation selected;

    private LDLibStatusScreen() {}

    public static void open() {
        // Without LDLib2 none of the element classes below can be used, so the vanilla screen is
        // shown and nothing else runs.
        if (!ModList.get().isLoaded("ldlib2")) {
            Minecraft.getInstance().setScreen(new StatusScreen()); // vanilla tabbed fallback
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Cleared on every opening, so a pick from an earlier opening cannot be bound before a new
        // ability is clicked.
        selected = null;

        UIElement root = new UIElement();
        root.layout(l -> l.setWidth(340).setHeight(280).setFlexDirection(YogaFlexDirection.COLUMN)
                .setPadding(YogaEdge.ALL, 8));
        root.style(s -> s.background(new ColorRectTexture(0xCC18182A)));
        TextElement title = new TextElement().setText("WaywardCraft Status");
        title.getTextStyle().textColor(0xFFFFFF);
        title.layout(l -> l.setHeight(14).setMargin(YogaEdge.BOTTOM, 6));

        UIElement tabRow = new UIElement();
        tabRow.layout(l -> l.setFlexDirection(YogaFlexDirection.ROW).setHeight(20));
        // Every section is built up front, so later tab clicks only toggle visibility and never
        // rebuild content.
        // Each section takes the space left in the root: 280 minus padding (2 * 8), title (14 + 6),
        // tab row (20) and the section's own top margin (4).
        int sectionHeight = 280 - 2 * 8 - (14 + 6) - 20 - 4;
        // Each of the four sections is 220 pixels tall: 280 - 16 - 20 - 20 - 4.
        UIElement species = section(sectionHeight), magic = section(sectionHeight),
                special = section(sectionHeight), abilities = section(sectionHeight);
        UIElement[] sections = {species, magic, special, abilities};
        // Each tab's index matches the section's position in the sections array, so the Species
        // tab shows index 0 and the Abilities tab shows index 3.
        Button speciesTab = tabButton("Species", () -> show(sections, 0));
        Button magicTab = tabButton("Magic", () -> show(sections, 1));
        Button specialTab = tabButton("Special", () -> show(sections, 2));
        Button abilitiesTab = tabButton("Abilities", () -> show(sections, 3));
        tabRow.addChildren(speciesTab, magicTab, specialTab, abilitiesTab);

        fillSpecies(species);
        fillMagic(magic);
        fillSpecial(special);
        fillAbilities(abilities);
        root.addChildren(title, tabRow, species, magic, special, abilities);
        // Starts on the Species tab, so only one of the four stacked sections takes up space.
        show(sections, 0);

        UI ui = UI.of(root);
        ModularUI modularUI = ModularUI.of(ui);
        mc.setScreen(new ModularUIScreen(modularUI, Component.literal("Status")));
    }

    private static void show(UIElement[] sections, int index) {
        // Displays only the section at index and hides the rest; an index outside the array hides
        // all of them.
        for (int i = 0; i < sections.length; i++) sections[i].setDisplay(i == index);
    }

    /**
     * Makes an empty column of the given height with a 4-pixel top margin, matching the margin
     * subtracted in sectionHeight.
     */
    private static UIElement section(int height) {
        UIElement box = new UIElement();
        box.layout(l -> l.setFlexDirection(YogaFlexDirection.COLUMN).setHeight(height)
                .setMargin(YogaEdge.TOP, 4));
        return box;
    }

    /**
     * Tab buttons run the given action on click, so selecting a tab is whatever callback open()
     * passes, here a call to show.
     */
    private static Button tabButton(String label, Runnable onSelect) {
        Button button = new Button().setText(label).setOnClick(event -> onSelect.run());
        button.layout(l -> l.setWidth(TAB_WIDTH).setHeight(18).setMargin(YogaEdge.RIGHT, 4));
        button.buttonStyle(s -> s.baseTexture(new ColorRectTexture(0xFF2A2A44)));
        return button;
    }

    /**
     * Lists the race name, variant and difficulty followed by the player's abilities, or just
     * "Human" when the player has no race, and then appends a Skill Tree button.
     */
    private static void fillSpecies(UIElement box) {
        Minecraft mc = Minecraft.getInstance();
        List<String> out = new ArrayList<>();
        out.add("§lSpecies");
        // A missing race becomes null, which picks the Human branch below.
        var race = RaceAPI.getRaceFrom(mc.player).getRace().orElse(null);
        if (race != null) {
            out.add("  " + race.getDisplayName().getString());
            if (race.getVariant() != null) out.add("  Variant: " + race.getVariant());
            out.add("  Difficulty: " + race.getDifficulty().asText().getString());
            out.add("");
            out.add("§lAbilities");
            Abilities abilities = AbilityAPI.getAbilitiesFrom(mc.player);
            List<String> shown = new ArrayList<>();
            // Learned abilities come first and intrinsic ones after them; abilities whose name is
            // null are left out of both lists.
            for (SupernaturalAbilityInstance a : abilities.getLearnedAbilities().values())
                if (a.getAbility().getName() != null) shown.add(a.getAbility().getName().getString());
            for (SupernaturalAbility ability : race.getIntrinsicAbilities(mc.player))
                if (ability.getName() != null) shown.add(ability.getName().getString());
            // Skips any name whose indented line is already in the list, so an ability that is
            // both learned and intrinsic is shown once.
            for (String name : shown) if (!out.contains("  " + name)) out.add("  " + name);
        } else {
            out.add("  Human");
        }
        addText(box, out);
        // The payload always carries the fixed id waywardcraft:ghost, whatever race the player
        // has.
        Button skillTree = new Button().setText("Skill Tree")
                .setOnClick(e -> ClientNetwork.sendToServer(new C2SOpenSkillTreePayload(
                        ResourceLocation.fromNamespaceAndPath("waywardcraft", "ghost"))));
        skillTree.layout(l -> l.setHeight(18).setWidth(120).setMargin(YogaEdge.TOP, 6));
        box.addChild(skillTree);
    }

    private static void fillMagic(UIElement box) {
        // Static text only; the Magic and Special sections read no player data.
        addText(box, List.of("§lMagic", "  Spells & schools of magic.", "  (Necromancy, Demonology, Elemental...)"));
    }

    private static void fillSpecial(UIElement box) {
        addText(box, List.of("§lSpecial", "  Rare traits and powers.", "  (Mark of Cain, Special Child...)"));
    }

    /**
     * Groups the player's learned abilities under a header for each category, in the enum's
     * declared order, as clickable buttons. It then adds a row with three bind buttons and a mode
     * button, followed by a preset switcher. Categories with no learned abilities get no header.
     */
    private static void fillAbilities(UIElement box) {
        Minecraft mc = Minecraft.getInstance();
        Abilities abilities = AbilityAPI.getAbilitiesFrom(mc.player);

        TextElement selectedText = new TextElement().setText("Select an ability to bind.");
        selectedText.getTextStyle().textColor(0xAAAAAA);
        selectedText.layout(l -> l.setHeight(12));
        box.addChild(selectedText);

        for (SupernaturalAbility.Category category : SupernaturalAbility.Category.values()) {
            List<SupernaturalAbilityInstance> list = new ArrayList<>();
            for (SupernaturalAbilityInstance a : abilities.getLearnedAbilities().values())
                if (a.getAbility().getCategory() == category) list.add(a);
            if (list.isEmpty()) continue;
            TextElement header = new TextElement().setText("§l" + category.name());
            header.getTextStyle().textColor(0xFFD0B060);
            header.layout(l -> l.setHeight(12).setMargin(YogaEdge.TOP, 2));
            box.addChild(header);
            for (SupernaturalAbilityInstance instance : list) {
                // A nameless ability gets no button, though its category header has already been
                // added.
                if (instance.getAbility().getName() == null) continue;
                // Captured separately for each button, so each click selects that button's own
                // ability.
                ResourceLocation id = instance.getAbility().getRegistryName();
                Button abilityButton = new Button()
                        .setText("  " + instance.getAbility().getName().getString())
                        .setOnClick(event -> {
                            // Only the client-side selection and label change here; nothing is
                            // sent until a bind or mode button is clicked.
                            selected = id;
                            selectedText.setText("Selected: " + instance.getAbility().getName().getString());
                            selectedText.getTextStyle().textColor(0xFFFFFF);
                        });
                abilityButton.layout(l -> l.setHeight(15));
                abilityButton.buttonStyle(style -> style.baseTexture(new ColorRectTexture(0xFF1E1E38)));
                box.addChild(abilityButton);
            }
        }

        UIElement bindRow = new UIElement();
        bindRow.layout(l -> l.setFlexDirection(YogaFlexDirection.ROW).setHeight(18)
                .setMargin(YogaEdge.TOP, 4));
        for (int slot = 0; slot < 3; slot++) {
            // Copy of the loop counter, since the click lambda can only capture an effectively
            // final variable.
            int s = slot;
            Button bind = new Button().setText("Bind " + (slot + 1))
                    .setOnClick(e -> { if (selected != null)
                        ClientNetwork.sendToServer(new C2SKeybindPayload(0, s, 0, selected)); });
            bind.layout(l -> l.setWidth(60).setHeight(16).setMargin(YogaEdge.RIGHT, 4));
            bindRow.addChild(bind);
        }
        Button cycle = new Button().setText("Mode")
                .setOnClick(e -> { if (selected != null)
                    ClientNetwork.sendToServer(new C2SKeybindPayload(1, 0, 0, selected)); });
        cycle.layout(l -> l.setWidth(50).setHeight(16));
        bindRow.addChild(cycle);
        box.addChild(bindRow);

        KeybindData data = KeybindAPI.getDataFrom(mc.player);
        // With no keybind data the preset shown and stepped from is 0.
        int preset = data == null ? 0 : data.getActivePreset();
        UIElement presetRow = new UIElement();
        presetRow.layout(l -> l.setFlexDirection(YogaFlexDirection.ROW).setHeight(16)
                .setMargin(YogaEdge.TOP, 2));
        // Steps back with wrap-around over 9 presets: preset 0 gives floorMod(-1, 9) = 8. Both
        // arrows send the fixed id minecraft:empty and use the preset read when the section was
        // built.
        Button prev = new Button().setText("<").setOnClick(e -> ClientNetwork.sendToServer(new C2SKeybindPayload(
                2, 0, Math.floorMod(preset - 1, 9), ResourceLocation.fromNamespaceAndPath("minecraft", "empty"))));
        prev.layout(l -> l.setWidth(20).setHeight(14).setMargin(YogaEdge.RIGHT, 4));
        // Shown one-based, so stored preset 0 reads "Preset 1".
        TextElement presetText = new TextElement().setText("Preset " + (preset + 1));
        presetText.getTextStyle().textColor(0xFFFFFF);
        presetText.layout(l -> l.setWidth(80).setHeight(14));
        // Steps forward with wrap-around: preset 8 gives floorMod(9, 9) = 0.
        Button next = new Button().setText(">").setOnClick(e -> ClientNetwork.sendToServer(new C2SKeybindPayload(
                2, 0, Math.floorMod(preset + 1, 9), ResourceLocation.fromNamespaceAndPath("minecraft", "empty"))));
        next.layout(l -> l.setWidth(20).setHeight(14).setMargin(YogaEdge.LEFT, 4));
        presetRow.addChildren(prev, presetText, next);
        box.addChild(presetRow);
    }

    /**
     * Adds one white, 12-pixel-high text element per line in list order; an empty string still
     * takes a 12-pixel row.
     */
    private static void addText(UIElement box, List<String> lines) {
        for (String line : lines) {
            TextElement el = new TextElement().setText(line);
            el.getTextStyle().textColor(0xFFFFFF);
            el.layout(l -> l.setHeight(12));
            box.addChild(el);
        }
    }
}
