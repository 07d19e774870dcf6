// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.ModularUI: only what WaywardCraft uses.
package com.lowdragmc.lowdraglib2.gui.ui;

/** A UI ready to be shown on a screen. */
public class ModularUI {
    private final UI ui;

    private ModularUI(UI ui) {
        this.ui = ui;
    }

    public static ModularUI of(UI ui) {
        return new ModularUI(ui);
    }

    public UI getUi() {
        return ui;
    }
}
