package io.github.gartetec.waywardcraft.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/** One page of the {@link StatusScreen} book. Switching pages rebuilds widgets, so init must be
 *  safe to call repeatedly. */
public interface StatusPage {

    /** Adds this page's widgets. Called each time the page is shown. */
    void init(StatusScreen screen);

    /** Draws the page, after the widgets. */
    void render(GuiGraphics gui, StatusScreen screen, int mouseX, int mouseY, float partialTick);
}
