package io.github.gartetec.waywardcraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.gartetec.waywardcraft.network.C2SFaeCountPayload;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the fae count. While a count runs, presses of the four
 * movement keys are sent to the server, and the HUD shows how far the count
 * has come against how far it must, with the key to press drawn beneath.
 */
public final class FaeCountHud {

    private FaeCountHud() {}

    /**
     * -1 means no count runs. Otherwise it indexes keys() in the order up, left, down, right.
     */
    private static int key = -1;
    private static int counted;
    private static int required;
    private static long changedAt;

    public static void init() {
        NeoForge.EVENT_BUS.addListener(FaeCountHud::onClientTick);
    }

    /** New count state: restart the pulse when the count or the key changed. */
    public static void set(int counted, int required, int key) {
        // Compared before the fields are overwritten, so a new required total alone does not
        // restart the pulse.
        if (key != FaeCountHud.key || counted != FaeCountHud.counted) {
            changedAt = System.currentTimeMillis();
        }
        FaeCountHud.counted = counted;
        FaeCountHud.required = required;
        FaeCountHud.key = key;
    }

    private static KeyMapping[] keys() {
        Options options = Minecraft.getInstance().options;
        return new KeyMapping[] { options.keyUp, options.keyLeft, options.keyDown, options.keyRight };
    }

    /** Forward the movement keys' presses to the server while a count runs. */
    private static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (key < 0 || mc.player == null) {
            return;
        }
        // Ignore presses while a screen is open.
        if (mc.screen != null) {
            return;
        }
        KeyMapping[] keys = keys();
        for (int i = 0; i < keys.length; i++) {
            // Drains every queued click, so several presses within one tick each reach the server.
            while (keys[i].consumeClick()) {
                // The index i is sent, in the same up, left, down, right order.
                PacketDistributor.sendToServer(new C2SFaeCountPayload(i));
            }
        }
    }

    public static void render(GuiGraphics gui) {
        var mc = Minecraft.getInstance();
        // A required value of 0 or less hides the HUD even while a key is set.
        if (key < 0 || required <= 0 || mc.player == null || mc.options.hideGui) {
            return;
        }
        int w = gui.guiWidth();
        int h = gui.guiHeight();

        String line = "Counting... " + counted + " / " + required;
        gui.drawCenteredString(mc.font, Component.literal(line), w / 2, h / 2 + 24, 0xFFE8C8F0);

        // The key to press, drawn large and pulsing briefly after each change.
        Component k = keys()[key].getTranslatedKeyMessage();
        // Scale falls from 1.25 right after a change to 1 after 250 ms. At 125 ms it is 1.125, so
        // the key draws at 2.25x.
        float pulse = 1.0f + 0.25f * Math.max(0, 1 - (System.currentTimeMillis() - changedAt) / 250f);
        PoseStack pose = gui.pose();
        pose.pushPose();
        pose.translate(w / 2f, h / 2f + 40, 0);
        pose.scale(2f * pulse, 2f * pulse, 1f);
        String box = "[" + k.getString().toUpperCase(Locale.ROOT) + "]";
        // Drawn at the translated origin with x centred, so scaling grows it around its top
        // centre.
        gui.drawString(mc.font, box, -mc.font.width(box) / 2, 0, 0xFFFFF3A0, true);
        pose.popPose();
    }
}
