/*
 * Lets the local player pick a body part to aim at by holding the aim key and steering a marker
 * over a miniature body. The client tick watches the key: a press records the mouse position and
 * recentres the marker, and a release commits the hovered part as the chosen aim and sends its
 * ordinal, or -1, to the server. While the key is held, onTurn freezes the camera, and render both
 * moves the marker from mouse deltas and draws the figure from ClientBodyParts state. An attack by
 * the local player clears the chosen part, and a tick with no player clears all aim and body-part
 * state.
 */
package io.github.gartetec.waywardcraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.network.C2SAimPartPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side body-part targeting.
 *
 * <p>Hold <key>key.waywardcraft.aim_bodypart</key> (default G) to open a
 * miniature of the body. While it's held, <b>move the mouse to steer the
 * marker</b> (the camera holds still), put the marker on a part, and release:
 * that part is the chosen aim. Attacking clears the choice again.</p>
 *
 * <p>Movement is damped by {@link #MOUSE_SCALE}, because the body is only
 * about 72 GUI pixels wide and raw mouse movement would skip whole limbs.</p>
 */
public final class AimHud {

    private AimHud() {}

    /**
     * Polled on every client tick; the selector only opens while no screen is open.
     */
    public static final KeyMapping AIM = new KeyMapping(
            "key.waywardcraft.aim_bodypart",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            "key.categories.waywardcraft");

    /** GUI pixels per layout unit of the miniature. */
    private static final int S = 3;
    /**
     * Each raw mouse pixel moves the marker 0.35 GUI pixels, so a 100-pixel sweep moves it 35.
     */
    private static final double MOUSE_SCALE = 0.35;

    /**
     * True from the tick that sees the key go down until the tick that sees it released; it gates
     * the camera freeze and the selector drawing.
     */
    private static boolean holding;
    /**
     * Last mouse position read, so moveMarker works in deltas rather than absolute positions.
     */
    private static double lastX, lastY;
    /**
     * Marker offset in GUI pixels from the screen centre, the same coordinates partAt tests.
     */
    private static double cursorX, cursorY;
    /**
     * Part under the marker; only moveMarker updates it, and moveMarker runs only from render.
     */
    @Nullable
    private static BodyPart hovered;
    /**
     * Part committed on release, shown under the crosshair until an attack, a new release or
     * leaving the world clears it.
     */
    @Nullable
    private static BodyPart chosen;

    /** Forgets the chosen part. */
    public static void clearChosen() {
        chosen = null;
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(AimHud::onClientTick);
        NeoForge.EVENT_BUS.addListener(AimHud::onTurn);
        NeoForge.EVENT_BUS.addListener(AimHud::onAttack);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, drop the pick and the mirrored body data so nothing carries into the
        // next world.
        if (mc.player == null) {
            holding = false;
            chosen = null;
            ClientBodyParts.clear();
            return;
        }
        // An open screen counts as a release, so opening a menu mid-aim commits the currently
        // hovered part.
        boolean down = AIM.isDown() && mc.screen == null;
        if (down && !holding) {
            holding = true;
            // Snapshotting the mouse makes the first delta zero; once render runs, the untouched
            // marker at (0,0) falls inside the torso box.
            lastX = mc.mouseHandler.xpos();
            lastY = mc.mouseHandler.ypos();
            cursorX = 0;
            cursorY = 0;
            hovered = null;
        } else if (!down && holding) {
            holding = false;
            // Even a null hover is committed, so releasing over empty space cancels the aim, and
            // the server is told either way.
            chosen = hovered;
            PacketDistributor.sendToServer(new C2SAimPartPayload(chosen == null ? -1 : chosen.ordinal()));
            if (chosen != null) {
                mc.player.displayClientMessage(Component.literal("Aiming for the " + chosen.displayName().toLowerCase()), true);
            }
        }
    }

    /**
     * Adds the scaled mouse delta, clamps it, then re-tests the part; e.g. marker at 28 plus a
     * 20-pixel move gives 35, clamped to 30.
     */
    private static void moveMarker(Minecraft mc) {
        double x = mc.mouseHandler.xpos();
        double y = mc.mouseHandler.ypos();
        // Keep the marker within reach of the figure.
        cursorX = Math.max(-30.0, Math.min(30.0, cursorX + (x - lastX) * MOUSE_SCALE));
        // The clamps cover the whole figure: arms reach 24 pixels out, the head top is 42 up and
        // the leg bottoms 54 down.
        cursorY = Math.max(-54.0, Math.min(54.0, cursorY + (y - lastY) * MOUSE_SCALE));
        // Storing the raw position after clamping discards movement past the edge, so moving back
        // moves the marker at once.
        lastX = x;
        lastY = y;
        hovered = partAt(cursorX, cursorY);
    }

    /** While aiming, the mouse steers the marker and the camera holds still. */
    private static void onTurn(CalculatePlayerTurnEvent event) {
        if (holding) {
            // -1/3 turns the camera's scaled sensitivity to zero, so the view
            // freezes while the mouse moves the marker.
            event.setMouseSensitivity(-1.0 / S);
        }
    }

    /** An attack by the local player uses up the pick. */
    private static void onAttack(AttackEntityEvent event) {
        // Only the local player's own attacks, as seen on the client, clear the pick; attacks by
        // other entities and non-client firings leave it alone.
        if (event.getEntity().level().isClientSide() && event.getEntity() == Minecraft.getInstance().player) {
            chosen = null;
        }
    }

    // Layout, in units of S GUI pixels, relative to the screen centre.

    private record Box(int x, int y, int w, int h) {
        /**
         * Half-open test in GUI pixels; e.g. HEAD (-4,-14,8,8) covers x -12 to 11 and y -42 to
         * -19.
         */
        boolean contains(double px, double py) {
            return px >= x * S && px < (x + w) * S && py >= y * S && py < (y + h) * S;
        }
    }
    /**
     * Backdrop size in layout units: 24 by 34, i.e. 72 by 102 GUI pixels.
     */
    private static final int BODY_W = 24;
    private static final int BODY_H = 34;

    private static final Box HEAD = new Box(-4, -14, 8, 8);
    private static final Box TORSO = new Box(-4, -6, 8, 12);
    /**
     * Lies inside TORSO, so partAt must test it first and drawFigure must draw it last.
     */
    private static final Box HEART = new Box(0, -4, 3, 3);
    private static final Box RIGHT_ARM = new Box(-8, -6, 4, 12);
    private static final Box LEFT_ARM = new Box(4, -6, 4, 12);
    private static final Box RIGHT_LEG = new Box(-4, 6, 4, 12);
    private static final Box LEFT_LEG = new Box(0, 6, 4, 12);

    /** The part under a point of the miniature (marker coords), or null. */
    @Nullable
    public static BodyPart partAt(double x, double y) {
        // HEART is the only box that overlaps another, so its test must come before TORSO: (3,-9)
        // lies in both and returns HEART.
        if (HEART.contains(x, y)) return BodyPart.HEART;
        if (HEAD.contains(x, y)) return BodyPart.HEAD;
        if (TORSO.contains(x, y)) return BodyPart.TORSO;
        if (RIGHT_ARM.contains(x, y)) return BodyPart.RIGHT_ARM;
        if (LEFT_ARM.contains(x, y)) return BodyPart.LEFT_ARM;
        if (RIGHT_LEG.contains(x, y)) return BodyPart.RIGHT_LEG;
        if (LEFT_LEG.contains(x, y)) return BodyPart.LEFT_LEG;
        // Gaps in the layout return null, e.g. (-20,30) beside the legs.
        return null;
    }

    // --- Rendering --------------------------------------------------------------

    /** The combat HUD: aim indicator + selector miniature while aiming. */
    public static void render(GuiGraphics gui) {
        Minecraft mc = Minecraft.getInstance();
        // Returning here also skips moveMarker, so while the HUD is hidden the marker and the
        // hovered part stay put.
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        int cx = mc.getWindow().getGuiScaledWidth() / 2;
        int cy = mc.getWindow().getGuiScaledHeight() / 2;
        Font font = mc.font;

        // Outside the selector only the chosen part is shown, 10 pixels below the crosshair.
        if (!holding) {
            if (chosen != null) {
                String s = "◎ " + chosen.displayName();
                gui.drawString(font, s, cx - font.width(s) / 2, cy + 10, 0xFFE05050, true);
            }
            return;
        }

        moveMarker(mc);
        // Shows the living entity under the crosshair, else the player; ids that ClientBodyParts
        // does not track draw as full health.
        LivingEntity who = mc.crosshairPickEntity instanceof LivingEntity le ? le : mc.player;
        int id = who.getId();
        drawFigure(gui, cx, cy, id, hovered);

        // The marker, plus readout.
        int mx = cx + (int) Math.round(cursorX);
        int my = cy + (int) Math.round(cursorY);
        // Two 7-pixel bars crossing at (mx,my) form the marker.
        gui.fill(mx - 3, my, mx + 4, my + 1, 0xFFFFFFFF);
        gui.fill(mx, my - 3, mx + 1, my + 4, 0xFFFFFFFF);
        String label;
        int color;
        if (hovered == null) {
            label = "No aim";
            color = 0xFFAAAAAA;
        } else {
            // Destroyed replaces the percentage; otherwise a fraction of 0.5 reads "50%".
            boolean gone = ClientBodyParts.destroyed(id, hovered);
            label = hovered.displayName()
                    + (gone ? " (destroyed)" : " " + Math.round(100 * ClientBodyParts.fraction(id, hovered)) + "%");
            color = gone ? 0xFF888888 : 0xFFFF6060;
            float rot = ClientBodyParts.rot(id, hovered);
            // Rot is shown from 0.05 up: 0.37 reads ", rotting 37%", and 1 or more reads ",
            // rotten".
            if (rot >= 0.05f) {
                label += rot >= 1f ? ", rotten" : ", rotting " + Math.round(rot * 100) + "%";
            }
        }
        gui.drawString(font, label, cx - font.width(label) / 2, cy + (BODY_H * S / 2 + 6) - 4, color, true);
        // Constructs may carry extra copies of the head and limbs.
        if (hovered != null && who instanceof ConstructEntity c && (hovered.isLimb() || hovered == BodyPart.HEAD)) {
            // Only constructs are checked, and only for the head and limbs; no line is drawn when
            // the count is zero.
            int copies = c.shape().count(hovered);
            if (copies > 0) {
                String more = copies + (copies == 1 ? " extra copy" : " extra copies") + " left (struck off outermost first, x2 harm)";
                gui.drawString(font, more, cx - font.width(more) / 2, cy + (BODY_H * S / 2 + 6) + 6, 0xFFB060FF, true);
            }
        }
        String name = who == mc.player ? "You" : who.getName().getString();
        gui.drawString(font, name, cx - font.width(name) / 2, cy - (BODY_H * S) / 2 - 10, 0xFFCCCCCC, true);
    }

    /**
     * A miniature of the body: each part shaded by its health, outlines where
     * parts are removed, strips for bandages and splints, a border on grafted
     * parts, and a mark on the tattooed part.
     */
    public static void drawFigure(GuiGraphics gui, int cx, int cy, int id, @Nullable BodyPart hovered) {
        // Translucent backdrop 72 pixels wide, running from 51 above centre to 63 below.
        gui.fill(cx - (BODY_W * S) / 2, cy - (BODY_H * S) / 2, cx + (BODY_W * S) / 2, cy + (BODY_H * S / 2 + 12), 0x66000000);
        box(gui, cx, cy, HEAD, BodyPart.HEAD, id, hovered);
        box(gui, cx, cy, TORSO, BodyPart.TORSO, id, hovered);
        box(gui, cx, cy, RIGHT_ARM, BodyPart.RIGHT_ARM, id, hovered);
        box(gui, cx, cy, LEFT_ARM, BodyPart.LEFT_ARM, id, hovered);
        box(gui, cx, cy, RIGHT_LEG, BodyPart.RIGHT_LEG, id, hovered);
        box(gui, cx, cy, LEFT_LEG, BodyPart.LEFT_LEG, id, hovered);
        // Drawn after the torso so the heart shows on top of it.
        box(gui, cx, cy, HEART, BodyPart.HEART, id, hovered);
        // The tattooed part gets a small dark mark.
        BodyPart tattoo = ClientBodyParts.tattoo(id);
        if (tattoo != null) {
            Box b = boxOf(tattoo);
            int mx = cx + b.x() * S + b.w() * S / 2;
            // On the torso the mark sits 9 pixels below the box top instead of halfway down; on
            // the head it lands at (0,-30).
            int my = cy + b.y() * S + (tattoo == BodyPart.TORSO ? S * 3 : b.h() * S / 2);
            // These five fills draw a 7 by 7 outline with a 3 by 3 dot in its centre.
            gui.fill(mx - 3, my - 3, mx + 4, my - 2, 0xFF101010);
            gui.fill(mx - 3, my + 3, mx + 4, my + 4, 0xFF101010);
            gui.fill(mx - 3, my - 3, mx - 2, my + 4, 0xFF101010);
            gui.fill(mx + 3, my - 3, mx + 4, my + 4, 0xFF101010);
            gui.fill(mx - 1, my - 1, mx + 2, my + 2, 0xFF101010);
        }
    }

    private static Box boxOf(BodyPart part) {
        // A switch expression with no default stops compiling if BodyPart gains a constant not
        // listed here.
        return switch (part) {
            case HEAD -> HEAD;
            case TORSO -> TORSO;
            case RIGHT_ARM -> RIGHT_ARM;
            case LEFT_ARM -> LEFT_ARM;
            case RIGHT_LEG -> RIGHT_LEG;
            case LEFT_LEG -> LEFT_LEG;
            case HEART -> HEART;
        };
    }

    /**
     * Draws one part from the figure's centre, the same origin partAt and the marker use.
     */
    private static void box(GuiGraphics gui, int cx, int cy, Box b, BodyPart part, int id, @Nullable BodyPart hovered) {
        boolean hot = hovered == part;
        int bx0 = cx + b.x() * S;
        int by0 = cy + b.y() * S;
        int bx1 = bx0 + b.w() * S;
        int by1 = by0 + b.h() * S;
        // A removed part is drawn as a bare outline, with no fill, bandage, splint or graft
        // border.
        if (ClientBodyParts.removed(id, part)) {
            int ghost = hot ? 0xFFFFFFFF : 0x70FFFFFF;
            gui.fill(bx0, by0, bx1, by0 + 1, ghost);
            gui.fill(bx0, by1 - 1, bx1, by1, ghost);
            gui.fill(bx0, by0, bx0 + 1, by1, ghost);
            gui.fill(bx1 - 1, by0, bx1, by1, ghost);
            return;
        }
        drawPart(gui, b, part, id, hot, bx0, by0, bx1, by1);
        if (ClientBodyParts.bandaged(id, part)) {
            // A bandage is a 3-pixel strip across the middle of the part.
            int my = (by0 + by1) / 2;
            gui.fill(bx0 + 1, my - 1, bx1 - 1, my + 2, 0xF0F0F0E8);
        }
        if (ClientBodyParts.splinted(id, part)) {
            // A splint is two 2-pixel strips down both sides.
            gui.fill(bx0 + 1, by0 + 1, bx0 + 3, by1 - 1, 0xF08B5A2B);
            gui.fill(bx1 - 3, by0 + 1, bx1 - 1, by1 - 1, 0xF08B5A2B);
        }
        // Grafted parts get an outline.
        if (ClientBodyParts.graft(id, part) != null && !hot) {
            gui.fill(bx0, by0, bx1, by0 + 1, 0xFFB060FF);
            gui.fill(bx0, by1 - 1, bx1, by1, 0xFFB060FF);
            gui.fill(bx0, by0, bx0 + 1, by1, 0xFFB060FF);
            gui.fill(bx1 - 1, by0, bx1, by1, 0xFFB060FF);
        }
    }

    private static void drawPart(GuiGraphics gui, Box b, BodyPart part, int id, boolean hot,
                                 int x0, int y0, int x1, int y1) {
        int fill;
        if (ClientBodyParts.destroyed(id, part)) {
            fill = 0xE0282020;
        } else {
            float f = ClientBodyParts.fraction(id, part);
            // Red rises and green falls as health drops: at 1 the fill is (40,210), at 0.5
            // (135,125), at 0 (230,40).
            int r = Math.round(40 + 190 * (1 - f));
            int g = Math.round(40 + 170 * f);
            if (hot) {
                r = Math.min(255, r + 40);
                g = Math.min(255, g + 40);
            }
            // Packed as ARGB with blue fixed at 0x30; hovering raises the alpha from B0 to F0.
            fill = (hot ? 0xF0 : 0xB0) << 24 | r << 16 | g << 8 | 0x30;
        }
        gui.fill(x0, y0, x1, y1, fill);
        // A destroyed part still gets the white edge when hovered.
        int edge = hot ? 0xFFFFFFFF : 0xFF1A1410;
        gui.fill(x0, y0, x1, y0 + 1, edge);
        gui.fill(x0, y1 - 1, x1, y1, edge);
        gui.fill(x0, y0, x0 + 1, y1, edge);
        gui.fill(x1 - 1, y0, x1, y1, edge);
    }
}
