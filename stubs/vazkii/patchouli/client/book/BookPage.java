// Stand-in for Patchouli's vazkii.patchouli.client.book.BookPage: only what WaywardCraft uses.
package vazkii.patchouli.client.book;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import vazkii.patchouli.client.book.gui.GuiBookEntry;

/** One page of a book entry; its buttons are placed relative to the page's corner. */
public abstract class BookPage {
    protected transient GuiBookEntry parent;
    protected transient int left;
    protected transient int top;
    private final transient List<Button> buttons = new ArrayList<>();

    public void onDisplayed(GuiBookEntry parent, int left, int top) {
        this.parent = parent;
        this.left = left;
        this.top = top;
        buttons.clear();
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        for (Button b : buttons) if (b.mouseClicked(mouseX, mouseY, mouseButton)) return true;
        return false;
    }

    /**
     * This stub offsets the button only by the page's corner and never adds it to the screen,
     * whereas Patchouli also adds the book's offset and registers the button with the parent
     * screen.
     */
    protected void addButton(Button button) {
        button.setX(button.getX() + left);
        button.setY(button.getY() + top);
        buttons.add(button);
    }
}
