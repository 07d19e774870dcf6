/*
 * Fills the Magic tab of the vanilla StatusScreen. init adds three 140-pixel buttons that do
 * nothing, stacked 25 pixels apart from y = 140, and render draws a grey heading with one line of
 * white text under it.
 */
package io.github.gartetec.waywardcraft.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class MagicPage implements StatusPage {
    @Override
    public void init(StatusScreen screen) {
        // Half of the 140-pixel button width, so the buttons sit centred.
        int x = screen.width / 2 - 70;
        int y = 140;
        screen.add(Button.builder(Component.literal("Necromancy (Soon)"), b -> {}).bounds(x, y, 140, 20).build());
        screen.add(Button.builder(Component.literal("Demonology (Soon)"), b -> {}).bounds(x, y + 25, 140, 20).build());
        screen.add(Button.builder(Component.literal("Magic Skill Tree (Soon)"), b -> {}).bounds(x, y + 50, 140, 20).build());
    }

    @Override
    public void render(GuiGraphics gg, StatusScreen screen, int mouseX, int mouseY, float pt) {
        gg.drawString(screen.getFont(), Component.literal("Magic Data"), screen.width / 2 - 110, 34, 0xAAAAAA, false);
        gg.drawString(screen.getFont(), Component.literal("Spells and schools of magic (placeholder)."), screen.width / 2 - 110, 48, 0xFFFFFF, false);
    }
}
