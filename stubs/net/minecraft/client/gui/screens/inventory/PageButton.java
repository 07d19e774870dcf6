// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.PageButton: only what WaywardCraft uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A book's page-turn arrow (23x13); its label is its narration, "Next Page" or "Previous Page". */
public class PageButton extends Button {
    private final boolean isForward;
    private final boolean playTurnSound;

    public PageButton(int x, int y, boolean isForward, Button.OnPress onPress, boolean playTurnSound) {
        super(x, y, 23, 13, Component.translatableWithFallback(isForward ? "book.page_button.next" : "book.page_button.previous",
                isForward ? "Next Page" : "Previous Page"), onPress, DEFAULT_NARRATION);
        this.isForward = isForward;
        this.playTurnSound = playTurnSound;
    }

    public boolean isForward() {
        return isForward;
    }
}
