/*
 * Offers two buttons, and each one calls choose with a flag telling whether Monster was picked.
 * choose sends that flag once, guarded by chosen, and then closes the screen. Escape stays
 * disabled until a choice is sent, and the game is not paused meanwhile.
 */
package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.supernaturalcore.network.ClientNetwork;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The one-time Human-or-Monster choice. Cannot be backed out of. */
public class RaceChoiceScreen extends Screen {

    /**
     * Becomes true on the first choice; it guards against a second send and turns escape back on.
     */
    private boolean chosen;

    public RaceChoiceScreen() {
        super(Component.literal("Who are you?"));
    }

    @Override
    protected void init() {
        int cx = width / 2, y = height / 2;
        // The buttons span cx - 155 to cx - 5 and cx + 5 to cx + 155, leaving a 10-pixel gap at
        // the centre.
        addRenderableWidget(Button.builder(Component.literal("Human"), b -> choose(false))
                .bounds(cx - 155, y, 150, 24)
                .tooltip(Tooltip.create(Component.literal(
                        "A mortal. Hunt, ward, pray — and learn what's really out there.")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("Monster"), b -> choose(true))
                .bounds(cx + 5, y, 150, 24)
                .tooltip(Tooltip.create(Component.literal(
                        "A random monster. If you are the first of your kind here, you are its Alpha.")))
                .build());
    }

    private void choose(boolean monster) {
        // A second click before the screen closes returns here without sending again.
        if (chosen) return;
        chosen = true;
        ClientNetwork.sendToServer(new C2SChooseRacePayload(monster));
        onClose();
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);
        gg.drawCenteredString(font, Component.literal("Who are you?")
                .withStyle(ChatFormatting.BOLD), width / 2, height / 2 - 40, 0xFFFFFF);
        gg.drawCenteredString(font, Component.literal("Choose once. There is no going back."),
                width / 2, height / 2 - 26, 0xAAAAAA);
    }

    @Override
    public boolean shouldCloseOnEsc() { return chosen; } // until they choose, escape does nothing

    @Override
    public boolean isPauseScreen() { return false; }
}
