// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: only what WaywardCraft uses.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** A widget's tooltip text (and its narration). */
public class Tooltip {
    private final Component message;
    @Nullable private final Component narration;

    private Tooltip(Component message, @Nullable Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, message);
    }

    public static Tooltip create(Component message, @Nullable Component narration) {
        return new Tooltip(message, narration);
    }

    public Component getMessage() {
        return message;
    }

    @Nullable
    public Component getNarration() {
        return narration;
    }
}
