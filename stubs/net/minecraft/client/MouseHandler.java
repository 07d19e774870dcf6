// Stand-in for Minecraft's net.minecraft.client.MouseHandler: only what WaywardCraft uses.
package net.minecraft.client;

/** The cursor position in window pixels; set by whoever moves the mouse. */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
