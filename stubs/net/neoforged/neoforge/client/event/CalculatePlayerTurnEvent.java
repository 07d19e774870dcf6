// Stand-in for NeoForge's net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted when the mouse turns the player: its sensitivity can be changed. */
public class CalculatePlayerTurnEvent extends Event {
    private double mouseSensitivity;
    private boolean cinematicCameraEnabled;

    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {
        this.mouseSensitivity = mouseSensitivity;
        this.cinematicCameraEnabled = cinematicCameraEnabled;
    }

    public double getMouseSensitivity() {
        return mouseSensitivity;
    }

    public void setMouseSensitivity(double mouseSensitivity) {
        this.mouseSensitivity = mouseSensitivity;
    }

    public boolean getCinematicCameraEnabled() {
        return cinematicCameraEnabled;
    }

    public void setCinematicCameraEnabled(boolean enabled) {
        this.cinematicCameraEnabled = enabled;
    }
}
