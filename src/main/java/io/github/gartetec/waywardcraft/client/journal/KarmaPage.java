package io.github.gartetec.waywardcraft.client.journal;

import io.github.gartetec.waywardcraft.avalon.AvalonSystem;
import io.github.gartetec.waywardcraft.karma.KarmaAPI;
import io.github.gartetec.waywardcraft.purgatory.PurgatorySystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * How good you have been — and where that lands you.
 *
 * Besides the words, the page draws a track from hell to heaven with a tick at zero,
 * and a marker riding along at the player's karma.
 */
public class KarmaPage extends JournalPages.LivePage {

    // The bar, on its own lines below the title.
    private static final int BAR_X = 4, BAR_W = 108;
    private static final int BAR_Y = 38, BAR_H = 7;

    private static final int INK = 0xFF3B2A1A, RED = 0xB0201A, BLUE = 0x2250C8;

    @Override
    protected String stateKey(LocalPlayer player) {
        // The key is the karma number plus whether they are fae or a monster, since either changes the text.
        return KarmaAPI.get(player) + "|" + AvalonSystem.isFairy(player) + "|" + PurgatorySystem.isMonster(player);
    }

    @Override
    protected String buildText(LocalPlayer player) {
        int k = KarmaAPI.get(player);
        // A negative number already carries its minus, and zero gets no sign.
        String sign = k > 0 ? "+" : "";
        // Fae go to Avalon and monsters to Purgatory whatever their karma; everyone
        // else goes up at zero or better, down below it.
        boolean fae = AvalonSystem.isFairy(player);
        boolean monster = PurgatorySystem.isMonster(player);
        String where = fae
                ? "$(#9a4fc0)Avalon$() (you are fae)"
                : monster
                ? "$(#3a5a3a)Purgatory$() (you are a monster)"
                : k >= 0
                ? "$(#2250c8)Heaven$()"
                : "$(#b0201a)Hell$()";
        // The run of five breaks leaves blank lines where render draws the bar. Moving those lines
        // means moving BAR_Y too.
        return heading("Karma")
                + "Karma: $(bold)" + sign + k + "$() of ±50$(br)"
                + "Bound for " + where
                + "$(br)$(br)$(br)$(br)$(br)"
                + "Mercy lifts it and cruelty sinks it. Zero or better and your soul goes up; below zero, it goes down."
                + (k >= 45 ? "$(br2)$(o)Heaven has taken notice of you.$()" : "");
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float pticks) {
        super.render(gui, mouseX, mouseY, pticks);
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        int k = KarmaAPI.get(player);

        // The track: an ink border, then a gradient from blood-red on the left (hell) to
        // blue on the right (heaven), zero at the middle.
        gui.fill(BAR_X - 1, BAR_Y - 1, BAR_X + BAR_W + 1, BAR_Y + BAR_H + 1, INK);
        for (int i = 0; i < BAR_W; i++) {
            // Dividing by BAR_W - 1 lets the last column reach t = 1. Column 0 is (176, 32, 26)
            // and column 107 is (34, 80, 200).
            float t = i / (BAR_W - 1f);
            int r = (int) Mth.lerp(t, 176f, 34f), gg = (int) Mth.lerp(t, 32f, 80f),
                    b = (int) Mth.lerp(t, 26f, 200f);
            gui.fill(BAR_X + i, BAR_Y, BAR_X + i + 1, BAR_Y + BAR_H, 0xFF000000 | (r << 16) | (gg << 8) | b);
        }

        // A tick under the bar marking zero.
        int mid = BAR_X + BAR_W / 2;
        gui.fill(mid, BAR_Y + BAR_H, mid + 1, BAR_Y + BAR_H + 2, INK);

        // The marker, riding at their number along the track.
        float pos = (k - -50) / 100f; // -50..50 -> 0..1
        // For k = 0, pos is 0.5, round(53.5) is 54, and x is 58, the same column as the zero tick.
        // For k = 50, x is 111, the last column.
        int x = BAR_X + Math.round(pos * (BAR_W - 1));
        gui.fill(x - 1, BAR_Y - 3, x + 2, BAR_Y + BAR_H + 3, INK);             // the marker's frame
        gui.fill(x, BAR_Y - 2, x + 1, BAR_Y + BAR_H + 2, 0xFFF4E9D0);         // its face
        // A 5-wide row above a 3-wide row make a small arrowhead over the marker's frame.
        gui.fill(x - 2, BAR_Y - 5, x + 3, BAR_Y - 4, INK);
        gui.fill(x - 1, BAR_Y - 4, x + 2, BAR_Y - 3, INK);

        // The ends, labelled.
        Font font = Minecraft.getInstance().font;
        gui.drawString(font, "Hell", BAR_X, BAR_Y + BAR_H + 4, 0xFF8A1A14, false);
        String heaven = "Heaven";
        // Right-aligned, so the word ends where the bar ends.
        gui.drawString(font, heaven, BAR_X + BAR_W - font.width(heaven), BAR_Y + BAR_H + 4, 0xFF1C3F9A, false);
    }
}
