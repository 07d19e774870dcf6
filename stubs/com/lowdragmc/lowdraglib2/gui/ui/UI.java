// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.UI: only what WaywardCraft uses.
package com.lowdragmc.lowdraglib2.gui.ui;

/** A UI: its root element. */
public class UI {
    private final UIElement root;

    private UI(UIElement root) {
        this.root = root;
    }

    public static UI of(UIElement root) {
        return new UI(root);
    }

    public UIElement getRootElement() {
        return root;
    }
}
