package io.github.gartetec.waywardcraft.client.journal;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The journal's buttons, drawn in pen: a "»" arrow and a hand-scrawled label, circled
 * in ink when hovered.
 */
public class ScribbledButton extends net.minecraft.client.gui.components.Button {
    private static final int INK = 0xFF3B2A1A;
    private static final int PEN = 0xFF8B1A1A;
    private static final int FADED = 0xFF8A7A63;
    // A plain button is centred and drawn without the "» " prefix.
    private final boolean plain;

    public ScribbledButton(int x, int y, int width, int height, Component label, OnPress onPress) {
        this(x, y, width, height, label, onPress, false);
    }

    public ScribbledButton(int x, int y, int width, int height, Component label, OnPress onPress, boolean plain) {
        super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
        this.plain = plain;
    }

    @Override
    protected void renderWidget(net.minecraft.client.gui.GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        int color = this.active ? INK : FADED;
        List<FormattedCharSequence> lines = font.split(plain ? this.getMessage()
                : Component.literal("» ").append(this.getMessage()), this.getWidth() - 8);
        int widest = 0;
        for (FormattedCharSequence line : lines) widest = Math.max(widest, font.width(line));
        // A plain label is centred; an arrowed one sits against the left edge.
        int tx = plain ? this.getX() + (this.getWidth() - widest) / 2 : this.getX() + 6;
        // Each wrapped line takes 9 pixels, so two lines stand 18 tall.
        int total = lines.size() * 9;
        // The max keeps a label taller than the button from starting above the button's top edge.
        int ty = this.getY() + Math.max(0, (this.getHeight() - total) / 2);
        for (FormattedCharSequence line : lines) {
            gui.drawString(font, line, tx, ty, color, false);
            ty += 9;
        }
        if (this.isHoveredOrFocused() && this.active) {
            // Ring the label in pen while hovered or focused.
            // The ring box starts 4 pixels left of the text and 2 above it. It is 8 wider and 4
            // taller than the text block.
            circle(gui, tx - 4, this.getY() + Math.max(0, (this.getHeight() - total) / 2) - 2,
                    widest + 8, total + 4);
        }
    }

    // A wobbly, hand-drawn oval around the given box.
    private static void circle(net.minecraft.client.gui.GuiGraphics gui, int x, int y, int w, int h) {
        double cx = x + w / 2.0, cy = y + h / 2.0;
        double rx = w / 2.0 + 2, ry = h / 2.0 + 1; // the ring runs a touch past the words
        // There are at least 28 segments, and wider rings get one per 2 pixels: w = 100 gives 50.
        int segments = Math.max(28, w / 2);
        // Seeded, so a ring is the same ring every frame.
        long seed = (long) x * 31 + y;
        double lx = 0, ly = 0;
        for (int i = 0; i <= segments + 2; i++) { // onto where the stroke began, and off again
            double a = (double) i / segments * Math.PI * 2;
            // Neither axis bows out evenly — a real nib wobbles its way around a glyph
            double wobble = 0.6 * Math.sin(a * 5 + seed % 7) + 0.4 * Math.cos(a * 3 + seed % 5);
            double px = cx + Math.cos(a) * (rx + wobble);
            double py = cy + Math.sin(a) * (ry + wobble * 0.5);
            // And the nib lifts to draw breath, now and then, around the ring
            boolean lifted = ((i * 7) + seed) % 23 == 0;
            // Point 0 has no previous point to join, so the first segment starts at i = 1.
            if (i > 0 && !lifted) stroke(gui, lx, ly, px, py);
            lx = px; ly = py;
        }
    }

    private static void stroke(net.minecraft.client.gui.GuiGraphics gui, double x0, double y0, double x1, double y1) {
        // There is one step per pixel along the longer axis. When the ends coincide, steps is 0
        // and a single pixel is still drawn at t = 0.
        int steps = (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)));
        for (int s = 0; s <= steps; s++) {
            double t = steps == 0 ? 0 : (double) s / steps;
            int px = (int) Math.round(x0 + (x1 - x0) * t);
            int py = (int) Math.round(y0 + (y1 - y0) * t);
            gui.fill(px, py, px + 1, py + 1, PEN);
        }
    }
}
