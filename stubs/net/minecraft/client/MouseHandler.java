// Stand-in for Minecraft's net.minecraft.client.MouseHandler: only what WaywardCraft uses.
package net.minecraft.client;

import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The cursor position in window pixels; set by whoever moves the mouse. */
public class MouseHandler {
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPosition(double x, double y) {
        // A move while the mouse is grabbed (no screen shown) turns the player at the next turnPlayer.
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.screen == null) {
            accumulatedDX += x - this.xpos;
            accumulatedDY += y - this.ypos;
        }
        this.xpos = x;
        this.ypos = y;
    }

    /** Turns the local player by the mouse moves since the last call, at the default sensitivity (0.5) as NeoForge's turn event leaves it. */
    public void turnPlayer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.screen == null) {
            double sensitivity = NeoForge.EVENT_BUS.post(new CalculatePlayerTurnEvent(0.5, false)).getMouseSensitivity() * 0.6 + 0.2;
            double scale = sensitivity * sensitivity * sensitivity * 8.0;
            mc.player.turn(accumulatedDX * scale, accumulatedDY * scale);
        }
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
    }
}
