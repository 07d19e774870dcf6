/*
 * Finds the target entity again from its id on every frame, and closes as soon as it can no longer
 * be found. The mouse position is turned into an offset from the screen centre and handed to
 * AimHud.partAt, with the heart folded into the torso. The hovered part's status line is built
 * from the client-side ClientBodyParts state for the same id. A left click on a part sends a care
 * payload only while a bandage or splint is held.
 */
package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.waywardcraft.client.AimHud;
import io.github.gartetec.waywardcraft.client.ClientBodyParts;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.item.LimbCareItem;
import io.github.gartetec.waywardcraft.network.C2SLimbCarePayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** The "Tend" screen: a figure to click -- hit-tested like the aim HUD via {@link AimHud#partAt} --
 *  and the part's condition beneath it; a held bandage or splint sends {@link C2SLimbCarePayload}
 *  for the part you point at. */
public class LimbScreen extends Screen {

    /**
     * Entity id used both for the world lookup and as the key for every ClientBodyParts query.
     */
    private final int targetId;

    public LimbScreen(int targetId) {
        super(Component.literal("Tend"));
        this.targetId = targetId;
    }

    @Nullable private Entity target() {
        // Null when the client has no level or the entity is not loaded there.
        return minecraft != null && minecraft.level != null ? minecraft.level.getEntity(targetId) : null;
    }

    /** The held bandage or splint, if any, main hand first. */
    @Nullable private LimbCareItem held() {
        if (minecraft == null || minecraft.player == null) return null;
        // The main hand is checked first, so when both hands hold a care item the main-hand one
        // decides the hint.
        for (ItemStack s : new ItemStack[] {minecraft.player.getMainHandItem(), minecraft.player.getOffhandItem()}) {
            if (s.getItem() instanceof LimbCareItem care) return care;
        }
        return null;
    }

    /** The part under screen coordinates, measured from the screen centre as in the HUD. */
    @Nullable private BodyPart at(double mouseX, double mouseY) {
        // Converts to an offset from the centre, so a mouse at the exact centre asks partAt about
        // (0, 0).
        BodyPart part = AimHud.partAt(mouseX - width / 2.0, mouseY - height / 2.0);
        return part == BodyPart.HEART ? BodyPart.TORSO : part; // the heart is tended as the torso
    }

    private String status(BodyPart part) {
        StringBuilder sb = new StringBuilder(part.displayName());
        // A removed part stops here with just "Name: gone", leaving out health, rot and dressings.
        if (ClientBodyParts.removed(targetId, part)) return sb.append(": gone").toString();
        // The health fraction is shown as a rounded percentage, for example 0.456 becomes 46%.
        sb.append(": ").append(Math.round(ClientBodyParts.fraction(targetId, part) * 100)).append('%');
        if (ClientBodyParts.destroyed(targetId, part)) sb.append(part.breaks() ? ", broken" : ", destroyed");
        float rot = ClientBodyParts.rot(targetId, part);
        // Rot below 0.05 is not shown; 0.3 reads ", rotting 30%" and 1 or more reads ", rotten".
        if (rot >= 0.05f) sb.append(rot >= 1f ? ", rotten" : ", rotting " + Math.round(rot * 100) + "%");
        if (ClientBodyParts.splinted(targetId, part)) sb.append(", splinted");
        if (ClientBodyParts.bandaged(targetId, part)) sb.append(", bandaged");
        LimbSource graft = ClientBodyParts.graft(targetId, part);
        // A graft whose source name is empty is labelled "someone else's".
        if (graft != null) sb.append(" (").append(graft.name().isEmpty() ? "someone else" : graft.name()).append("'s)");
        return sb.toString();
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        super.render(gui, mouseX, mouseY, partialTick);
        Entity target = target();
        if (target == null) { onClose(); return; } // they vanished

        int cx = width / 2;
        int cy = height / 2;
        BodyPart hovered = at(mouseX, mouseY);

        AimHud.drawFigure(gui, cx, cy, targetId, hovered);

        boolean self = minecraft != null && minecraft.player == target;
        String title = self ? "Your body" : target.getName().getString();
        // The title is drawn 22 pixels above the figure's top, the hint 10 above it, and the
        // hovered label at cy + 67 below the centre.
        int figureTop = cy - 51;
        gui.drawString(font, title, cx - font.width(title) / 2, figureTop - 22, 0xFFFFFFFF, true);

        LimbCareItem care = held();
        String hint = care == null ? "Hold a bandage or a splint to tend a part."
                : care.isSplint()
                ? "Click a broken arm or leg to splint it (it still needs a bandage to mend)."
                : "Click a part to bandage it: it mends faster for two minutes.";
        gui.drawString(font, hint, cx - font.width(hint) / 2, figureTop - 10, 0xFFAAAAAA, true);

        String label = hovered == null ? "Click a part" : status(hovered);
        gui.drawString(font, label, cx - font.width(label) / 2,
                cy + 63 + 4,
                hovered == null ? 0xFF888888 : 0xFFF0E0C0, true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        BodyPart part = at(mouseX, mouseY);
        // Needs a left click on a part while a care item is held; any other click falls through to
        // the default handling.
        if (button == 0 && part != null && held() != null) {
            // The part is sent as its BodyPart ordinal.
            PacketDistributor.sendToServer(new C2SLimbCarePayload(targetId, part.ordinal()));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The game keeps running while the player tends.
     */
    @Override public boolean isPauseScreen() { return false; }
}
