// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement: only what WaywardCraft uses.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

/** A line of text with its text style. */
public class TextElement extends UIElement {
    private final TextStyle textStyle = new TextStyle();
    private String text = "";

    public TextElement setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    public static class TextStyle {
        private int textColor = 0xFFFFFFFF;

        public TextStyle textColor(int color) {
            this.textColor = color;
            return this;
        }
    }
}
