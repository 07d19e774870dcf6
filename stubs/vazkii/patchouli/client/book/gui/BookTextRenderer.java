// Stand-in for Patchouli's vazkii.patchouli.client.book.gui.BookTextRenderer: only what WaywardCraft uses.
package vazkii.patchouli.client.book.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A page's formatted text at a place; it has no links here, so a click finds none. */
public class BookTextRenderer {
    private final GuiBookEntry gui;
    private final Component text;
    private final int x;
    private final int y;

    public BookTextRenderer(GuiBookEntry gui, Component text, int x, int y) {
        this.gui = gui;
        this.text = text;
        this.x = x;
        this.y = y;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    public boolean click(double mouseX, double mouseY, int mouseButton) {
        return false;
    }
}
