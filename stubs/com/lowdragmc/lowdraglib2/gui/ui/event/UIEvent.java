// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent: only what WaywardCraft uses.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

/** An input event and the element it reached. */
public class UIEvent {
    public final UIElement target;

    public UIEvent(UIElement target) {
        this.target = target;
    }
}
