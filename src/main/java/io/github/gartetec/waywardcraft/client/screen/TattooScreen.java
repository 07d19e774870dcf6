/*
 * Lets the player choose a body part for the tattoo. render draws the aim-HUD figure at screen
 * centre with the hovered part highlighted and a label under it. mouseClicked maps the click to a
 * part, sends its ordinal to the server and closes. Both go through at and usable, so drawing and
 * clicking follow the same part rules, including the heart being treated as the torso.
 */
package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.waywardcraft.client.AimHud;
import io.github.gartetec.waywardcraft.client.ClientBodyParts;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.network.C2STattooPartPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Picks where the anti-demon tattoo goes: the figure is drawn like the aim HUD, and clicking one
 *  of its parts sends that choice to the server. Left-clicking a destroyed part does nothing. */
public class TattooScreen extends Screen {
    public TattooScreen() {
        super(Component.literal("Anti-Demon Tattoo"));
    }

    /**
     * Converts screen coordinates to offsets from the centre that render draws the figure at; null
     * means the cursor is on no part.
     */
    @Nullable
    private BodyPart at(double mouseX, double mouseY) {
        // The heart counts as the torso here.
        BodyPart part = AimHud.partAt(mouseX - width / 2.0, mouseY - height / 2.0);
        return part == BodyPart.HEART ? BodyPart.TORSO : part;
    }

    /**
     * False for no part, no player, or a part the client's body-part state marks destroyed.
     */
    private boolean usable(@Nullable BodyPart part) {
        return part != null && minecraft != null && minecraft.player != null
                && !ClientBodyParts.destroyed(minecraft.player.getId(), part);
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        super.render(gui, mouseX, mouseY, partialTick);
        // The figure needs the player's id, so nothing is drawn without a player.
        if (minecraft == null || minecraft.player == null) return;

        int cx = width / 2;
        int cy = height / 2;
        BodyPart hovered = at(mouseX, mouseY);
        AimHud.drawFigure(gui, cx, cy, minecraft.player.getId(), hovered);

        String title = "Where does the tattoo go?";
        // Title and hint sit 73 and 61 px above centre; the part label goes 67 px below.
        gui.drawString(font, title, cx - font.width(title) / 2, cy - 51 - 22, 0xFFFFFFFF, true);
        String hint = "30 levels and 5 black dye. Destroy the part and the mark is lost.";
        gui.drawString(font, hint, cx - font.width(hint) / 2, cy - 51 - 10, 0xFFAAAAAA, true);
        String label = hovered == null ? "Click a part"
                : usable(hovered) ? hovered.displayName() : hovered.displayName() + " (destroyed)";
        // Red for a pickable part, grey when the part is destroyed or none is hovered.
        gui.drawString(font, label, cx - font.width(label) / 2, cy + 63 + 4,
                usable(hovered) ? 0xFFFF6060 : 0xFF888888, true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        BodyPart part = at(mouseX, mouseY);
        if (button == 0 && usable(part)) {
            // Only the ordinal is sent, so the server must read it against the same BodyPart
            // order.
            PacketDistributor.sendToServer(new C2STattooPartPayload(part.ordinal()));
            onClose();
            return true;
        }
        // Other buttons and unusable parts fall through to the default handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
