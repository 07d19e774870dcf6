// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.BookViewScreen: only what WaywardCraft uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class BookViewScreen extends Screen {
    public static final ResourceLocation BOOK_LOCATION = ResourceLocation.withDefaultNamespace("textures/gui/book.png");

    /**
     * Only the texture location is kept, and this stub cannot be constructed, unlike Minecraft's
     * screen, which has public constructors.
     */
    private BookViewScreen() {
        super(Component.empty());
    }
}
