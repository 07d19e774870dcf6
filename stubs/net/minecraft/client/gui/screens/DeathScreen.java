// Stand-in for Minecraft's net.minecraft.client.gui.screens.DeathScreen: only what WaywardCraft uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** "You Died!" with its Respawn button, which asks the server to respawn the local player. */
public class DeathScreen extends Screen {
    @Nullable private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(@Nullable Component causeOfDeath, boolean hardcore) {
        super(Component.literal(hardcore ? "Game Over!" : "You Died!"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    @Override
    protected void init() {
        // Only this button is added, active at once and still active after a press, unlike the
        // game, which adds a title-screen button too and delays and locks them.
        addRenderableWidget(Button.builder(Component.literal(hardcore ? "Spectate World" : "Respawn"), b -> {
            if (minecraft != null && minecraft.player != null) minecraft.player.respawn();
        }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
    }

    @Nullable
    public Component getCauseOfDeath() {
        return causeOfDeath;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
