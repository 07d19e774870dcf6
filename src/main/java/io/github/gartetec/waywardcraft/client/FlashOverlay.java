package io.github.gartetec.waywardcraft.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * A brief full-screen white flash, with a vanilla {@code blur} post-effect
 * during its first part. Purely client-side.
 */
public final class FlashOverlay {

    private FlashOverlay() {}

    private static final ResourceLocation BLUR =
            ResourceLocation.withDefaultNamespace("shaders/post/blur.json");

    private static int total;
    private static int left;
    private static boolean blurring;

    public static void init() {
        NeoForge.EVENT_BUS.addListener(FlashOverlay::onTick);
    }

    /** Trigger a flash lasting {@code ticks} ticks (~20 per second). */
    public static void flash(int ticks) {
        // At least 1, so render never divides by zero and a zero or negative request still
        // flashes.
        total = Math.max(1, ticks);
        left = total;
        Minecraft mc = Minecraft.getInstance();
        // Only loads blur when no other post-effect is active; the flag makes shutdown remove only
        // this one.
        if (mc.gameRenderer.currentEffect() == null) {
            mc.gameRenderer.loadEffect(BLUR);
            blurring = true;
        }
    }

    private static void onTick(ClientTickEvent.Post event) {
        if (left <= 0) return;
        left--;
        // The blur ends once 40% of the flash has passed; the white sheet keeps fading.
        if (blurring && left < total * 0.6) {
            Minecraft.getInstance().gameRenderer.shutdownEffect();
            blurring = false;
        }
    }

    /** Draw the white flash. */
    public static void render(GuiGraphics gui, float partialTick) {
        if (left <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        float t = Math.max(0f, (left - partialTick) / total); // 1 -> 0 as the flash fades
        // Scaling by 1.15 holds full white while t is above about 0.87; at t 0.5 alpha is 146.
        int alpha = (int) (255 * Math.min(1f, t * 1.15f));
        gui.fill(0, 0, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                (alpha << 24) | 0xFFFFFF);
    }
}
