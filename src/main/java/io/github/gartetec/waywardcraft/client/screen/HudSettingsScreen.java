/*
 * Lets the player place, resize and show or hide the journal HUD. init copies the current
 * HudSettings into fields, the buttons and drags change only those copies, and Done passes them to
 * HudSettings.set. render draws a live preview by switching HudSettings to the edited scale
 * through previewScale, drawing with WaywardClient.renderHudAt, and switching back. Because init
 * reloads the copies, every widget rebuild starts again from the saved values.
 */
package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.waywardcraft.client.WaywardClient;
import io.github.gartetec.waywardcraft.client.hud.HudSettings;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Where the journal HUD sits and how big it is, set by dragging. Runs
 * on a copy of the settings: Done writes the values, and closing
 * without Done discards them.
 */
public class HudSettingsScreen extends Screen {
    private int x, y;
    private boolean enabled;
    private float scale;

    private Button scaleButton;
    private boolean dragging;
    /**
     * Where inside the page it was grabbed, so a drag keeps that point under the cursor instead of
     * jumping.
     */
    private double dragOffX, dragOffY;
    private Button toggle;

    public HudSettingsScreen() {
        super(Component.literal("HUD Settings"));
    }

    @Override
    protected void init() {
        x = HudSettings.x();
        y = HudSettings.y();
        enabled = HudSettings.enabled();
        scale = HudSettings.scale();

        int cx = width / 2;
        toggle = addRenderableWidget(Button.builder(label(), b -> {
            enabled = !enabled;
            b.setMessage(label());
        }).bounds(cx - 100, height - 76, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset"), b -> {
            // Reset leaves enabled alone, and like every other button here, saves nothing until
            // Done.
            x = 2;
            y = 2;
            scale = 0.6F;
            scaleButton.setMessage(scaleLabel());
        }).bounds(cx + 2, height - 76, 98, 20).build());

        addRenderableWidget(Button.builder(Component.literal("-"), b -> {
            // Steps of 0.05 within 0.3 to 1.5; the label rounds to a percent, so 0.6 shows as 60%.
            scale = Math.max(0.3F, scale - 0.05F);
            scaleButton.setMessage(scaleLabel());
        }).bounds(cx - 100, height - 52, 20, 20).build());
        // Has no action and only shows the size; the "-", "+" and Reset buttons update its text.
        scaleButton = addRenderableWidget(Button.builder(scaleLabel(), b -> {
        }).bounds(cx - 78, height - 52, 156, 20).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            scale = Math.min(1.5F, scale + 0.05F);
            scaleButton.setMessage(scaleLabel());
        }).bounds(cx + 80, height - 52, 20, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Done"), b -> {
            HudSettings.set(x, y, enabled, scale);
            onClose();
        }).bounds(cx - 100, height - 28, 200, 20).build());
    }

    private Component scaleLabel() {
        return Component.literal("Size: " + Math.round(scale * 100) + "%");
    }

    private Component label() {
        return Component.literal("Journal HUD: " + (enabled ? "shown" : "hidden"));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, Component.literal("Drag the page to move it"), width / 2, 12, 0xFFFFFF);
        // Preview at the edited scale, then restore the saved one.
        float saved = HudSettings.scale();
        HudSettings.previewScale(scale);
        // Drawn at 0.4 alpha while hidden.
        WaywardClient.renderHudAt(g, x, y, enabled ? 1f : 0.4f);
        int w = WaywardClient.hudWidth(), h = WaywardClient.hudHeight();
        HudSettings.previewScale(saved);
        g.renderOutline(x - 1, y - 1, w + 2, h + 2, dragging ? 0xFFFFFFFF : 0x80FFFFFF);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // The hit box is a 192-pixel square times the scale: at 0.6 it is 115 pixels each way.
        int w = (int) (192.0F * scale), h = (int) (192.0F * scale);
        if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
            dragging = true;
            dragOffX = mouseX - x;
            dragOffY = mouseY - y;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            // Keeps the page inside the window: at width 854 and scale 0.6, x stops at 854 - 115 =
            // 739.
            x = (int) Math.max(0, Math.min(width - (int) (192.0F * scale), mouseX - dragOffX));
            y = (int) Math.max(0, Math.min(height - (int) (192.0F * scale), mouseY - dragOffY));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
