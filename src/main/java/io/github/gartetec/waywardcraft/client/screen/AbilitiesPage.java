/*
 * Builds the ability page of the status screen from the local player's learned abilities and
 * keybind data. The page has, from the top: a bind row for the selected ability, a preset
 * switcher, and one button per ability grouped by category. The selection is kept in a field that
 * outlives each init call; clicking an ability stores its id and calls screen.refresh(). The page
 * changes no keybinds itself: every action sends a C2SKeybindPayload to the server. The first
 * argument is 0 from the slot buttons, 1 from Cycle Mode and 2 from the preset arrows.
 */
package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.supernaturalcore.keybind.KeybindData;
import io.github.gartetec.supernaturalcore.network.C2SKeybindPayload;
import io.github.gartetec.supernaturalcore.network.ClientNetwork;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class AbilitiesPage implements StatusPage {
    /**
     * The registry name of the clicked ability. It is null until one is clicked and keeps its
     * value across init calls, which is what lets the bind row appear after a refresh.
     */
    private ResourceLocation selected = null;
    /**
     * Being an EnumMap, it iterates in the enum's declaration order.
     */
    private final Map<SupernaturalAbility.Category, List<SupernaturalAbilityInstance>> grouped =
            new EnumMap<>(SupernaturalAbility.Category.class);

    @Override
    public void init(StatusScreen screen) {
        Minecraft mc = Minecraft.getInstance();
        Abilities abilities = AbilityAPI.getAbilitiesFrom(mc.player);
        // Every category gets an empty list before filling, so the get(...).add below never finds
        // a missing key, even for a category with no learned abilities.
        grouped.clear();
        for (SupernaturalAbility.Category category : SupernaturalAbility.Category.values())
            grouped.put(category, new ArrayList<>());
        for (SupernaturalAbilityInstance instance : abilities.getLearnedAbilities().values())
            grouped.get(instance.getAbility().getCategory()).add(instance);

        int x = screen.width / 2 - 120;
        int y = 34;
        // The bind row only exists while an ability is selected, and it pushes the rest of the
        // page from y 34 down to 60.
        if (selected != null) {
            for (int slot = 0; slot < 3; slot++) {
                // The lambda needs an effectively final copy of the loop index.
                int s = slot;
                // Labels count from 1 but the payload carries the index 0 to 2; the buttons are 80
                // wide at an 82 step, so they start at x, x+82 and x+164, and Cycle Mode follows
                // at x+246.
                screen.add(Button.builder(Component.literal("Bind Slot " + (slot + 1)),
                        b -> ClientNetwork.sendToServer(new C2SKeybindPayload(0, s, 0, selected)))
                        .bounds(x + slot * 82, 34, 80, 18).build());
            }
            screen.add(Button.builder(Component.literal("Cycle Mode"),
                    b -> ClientNetwork.sendToServer(new C2SKeybindPayload(1, 0, 0, selected)))
                    .bounds(x + 246, 34, 80, 18).build());
            y = 60;
        }

        KeybindData keybindData = KeybindAPI.getDataFrom(mc.player);
        // With no keybind data, the page shows preset 0 (labelled "Preset 1").
        int preset = keybindData == null ? 0 : keybindData.getActivePreset();
        screen.add(Button.builder(Component.literal("<"),
                b -> ClientNetwork.sendToServer(new C2SKeybindPayload(2, 0, Math.floorMod(preset - 1, 9),
                        ResourceLocation.fromNamespaceAndPath("minecraft", "empty"))))
                .bounds(x, y, 20, 18).build());
        // The middle button only shows the current preset, and its action does nothing.
        screen.add(Button.builder(Component.literal("Preset " + (preset + 1)), b -> {})
                .bounds(x + 22, y, 76, 18).build());
        screen.add(Button.builder(Component.literal(">"),
                b -> ClientNetwork.sendToServer(new C2SKeybindPayload(2, 0, Math.floorMod(preset + 1, 9),
                        ResourceLocation.fromNamespaceAndPath("minecraft", "empty"))))
                .bounds(x + 100, y, 20, 18).build());
        y += 24;

        // Empty categories are skipped, and no category headings are drawn, so the groups follow
        // each other directly.
        for (SupernaturalAbility.Category category : SupernaturalAbility.Category.values()) {
            List<SupernaturalAbilityInstance> list = grouped.get(category);
            if (list.isEmpty()) continue;
            for (SupernaturalAbilityInstance instance : list) {
                SupernaturalAbility ability = instance.getAbility();
                // An ability with no name gets no row, since the label needs
                // getName().getString().
                if (ability.getName() == null) continue;
                ResourceLocation id = ability.getRegistryName();
                // An ability with a null registry name is never marked, and clicking it sets the
                // selection back to null, which hides the bind row.
                boolean isSelected = id != null && id.equals(selected);
                Button button = Button.builder(
                        Component.literal((isSelected ? "> " : "  ") + ability.getName().getString()),
                        b -> {
                            selected = id;
                            screen.refresh();
                        }).bounds(x, y, 240, 14).build();
                if (ability.getDescription() != null) {
                    button.setTooltip(Tooltip.create(ability.getDescription()));
                }
                screen.add(button);
                y += 16;
            }
        }
    }

    @Override
    public void render(GuiGraphics gui, StatusScreen screen, int mouseX, int mouseY, float partialTick) {
        // This uses the same left edge as init, so the hint lines up with the buttons.
        int x = screen.width / 2 - 120;
        int y = 24;
        gui.drawString(screen.getFont(), Component.literal("Select an ability, then bind it to a slot."),
                x, y, 0xAAAAAA, false);
        if (selected != null) {
            // At y 65 and x+126, the label sits beside the preset switcher, which moves to y 60
            // whenever something is selected.
            gui.drawString(screen.getFont(), Component.literal("Selected: " + selected),
                    x + 126, 65, 0xFFFFFF, false);
        }
    }
}
