// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.Button: only what WaywardCraft uses.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import java.util.function.Consumer;
import org.jetbrains.annotations.Nullable;

/** A labelled element that runs its click handler when clicked. */
public class Button extends UIElement {
    private final ButtonStyle buttonStyle = new ButtonStyle();
    private String text = "";
    @Nullable private Consumer<UIEvent> onClick;

    public Button setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    /**
     * The handler is only stored; nothing in this stub calls it, whereas LDLib2's Button runs it
     * on a click.
     */
    public Button setOnClick(Consumer<UIEvent> onClick) {
        this.onClick = onClick;
        return this;
    }

    public Button buttonStyle(Consumer<ButtonStyle> edit) {
        edit.accept(buttonStyle);
        return this;
    }

    public static class ButtonStyle {
        @Nullable private IGuiTexture baseTexture;

        public ButtonStyle baseTexture(IGuiTexture texture) {
            this.baseTexture = texture;
            return this;
        }
    }
}
