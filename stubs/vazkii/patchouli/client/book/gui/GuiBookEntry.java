// Stand-in for Patchouli's vazkii.patchouli.client.book.gui.GuiBookEntry: only what WaywardCraft uses.
package vazkii.patchouli.client.book.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The book screen showing one entry; init() rebuilds it. */
public class GuiBookEntry extends Screen {
    public GuiBookEntry(Component title) {
        super(title);
    }

    @Override
    public void init() {
    }
}
