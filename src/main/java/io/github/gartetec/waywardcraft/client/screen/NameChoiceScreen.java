/*
 * Collects a name in two edit boxes, sends it to the server once, and closes. The species and born
 * strings are only drawn as headings. Both the button and the Enter keys go through send(), and
 * its sent flag stops a second payload. render checks the first box on every frame to enable or
 * disable the button.
 */
package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.supernaturalcore.network.ClientNetwork;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The two-field name choice. Cannot be backed out of: a first name is required, the last name
 *  is optional. */
public class NameChoiceScreen extends Screen {

    private final String species;
    private final String born;
    private EditBox first, last;
    private Button done;
    /**
     * Set by the first successful send; it also decides whether escape may close the screen.
     */
    private boolean sent;

    public NameChoiceScreen(String species, String born) {
        super(Component.literal("What are you called?"));
        this.species = species;
        this.born = born;
    }

    @Override
    protected void init() {
        int cx = width / 2, y = height / 2;
        first = new EditBox(font, cx - 155, y, 150, 20, Component.literal("First name"));
        first.setMaxLength(16);
        first.setHint(Component.literal("First name").withStyle(ChatFormatting.DARK_GRAY));
        // The filter checks the whole text an edit would produce: "Mary-Ann" and "O'Neil" pass,
        // while "Jo2" or a space is refused.
        first.setFilter(NameChoiceScreen::clean);
        last = new EditBox(font, cx + 5, y, 150, 20, Component.literal("Last name"));
        last.setMaxLength(16);
        last.setHint(Component.literal("Last name").withStyle(ChatFormatting.DARK_GRAY));
        last.setFilter(NameChoiceScreen::clean);
        addRenderableWidget(first);
        addRenderableWidget(last);
        done = addRenderableWidget(Button.builder(Component.literal("That's me"), b -> send())
                .bounds(cx - 75, y + 30, 150, 20).build());
        setInitialFocus(first);
    }

    private static boolean clean(String s) {
        // Any Unicode letter passes. An empty string also passes, so a box can always be cleared.
        return s.chars().allMatch(c -> Character.isLetter(c) || c == '-' || c == '\'');
    }

    private void send() {
        String f = first.getValue().trim();
        String l = last.getValue().trim();
        // The first name is required after trimming, and a repeat call after sending does nothing.
        if (f.isEmpty() || sent) return;
        sent = true;
        ClientNetwork.sendToServer(new C2SChooseNamePayload(f, l));
        onClose();
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);
        int cx = width / 2, y = height / 2;
        gg.drawCenteredString(font, Component.literal(species)
                .withStyle(ChatFormatting.BOLD, ChatFormatting.GOLD), cx, y - 56, 0xFFFFFF);
        // The born line is only drawn when non-empty, leaving a gap above the prompt when absent.
        if (!born.isEmpty()) {
            gg.drawCenteredString(font, Component.literal(born)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), cx, y - 42, 0xFFFFFF);
        }
        gg.drawCenteredString(font, Component.literal("What are you called?"), cx, y - 22, 0xAAAAAA);
        // done is null until init has run.
        if (done != null) done.active = !first.getValue().trim().isEmpty();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 257 and 335 are the GLFW codes for the main Enter key and the keypad Enter key.
        if ((key == 257 || key == 335) && !first.getValue().trim().isEmpty()) { // Enter
            send();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean shouldCloseOnEsc() { return sent; } // until named, escape does nothing

    @Override
    public boolean isPauseScreen() { return false; }
}
