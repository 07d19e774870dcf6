/*
 * A status page that shows three buttons in a centered column plus a two-line heading. init adds
 * the buttons through screen.add and render only draws text. The buttons' handlers do nothing.
 */
package io.github.gartetec.waywardcraft.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Placeholder for "Special" data (Mark of Cain, special child, special skill tree).
 */
public class SpecialPage implements StatusPage {
    @Override public void init(StatusScreen screen) {
        // A 140 px wide column, centered by offsetting 70 px from the middle, with buttons 25 px
        // apart.
        int x = screen.width / 2 - 70;
        int y = 140;
        screen.add(Button.builder(Component.literal("Mark of Cain (Soon)"), b -> {}).bounds(x, y, 140, 20).build());
        screen.add(Button.builder(Component.literal("Special Child (Soon)"), b -> {}).bounds(x, y + 25, 140, 20).build());
        screen.add(Button.builder(Component.literal("Special Skill Tree (Soon)"), b -> {}).bounds(x, y + 50, 140, 20).build());
    }
    @Override public void render(net.minecraft.client.gui.GuiGraphics gui, StatusScreen screen, int mouseX, int mouseY, float partialTick) {
        // The heading lines are left-aligned 110 px left of center.
        gui.drawString(screen.getFont(), Component.literal("Special Data"), screen.width / 2 - 110, 34, 0xAAAAAA, false);
        gui.drawString(screen.getFont(), Component.literal("Rare traits and powers (placeholder)."), screen.width / 2 - 110, 48, 0xFFFFFF, false);
    }
}
