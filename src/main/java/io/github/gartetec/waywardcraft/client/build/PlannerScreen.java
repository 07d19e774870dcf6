/*
 * Plans schematic builds on the client: a four-tab panel for picking a schematic file, positioning
 * it, counting materials and managing placed builds, plus a second mode that only names and saves
 * a scanned area. Every change of page or state goes through rebuild, which clears all widgets,
 * recomputes the centred panel and lays out the current page again from ClientBuilds. Text and
 * item icons are queued into lists during rebuild and drawn in render after the widgets. The page,
 * the three scroll offsets and the step text are static, so they outlive the screen and apply the
 * next time it opens. Server-side actions are sent as C2SBuildActionPayload with a build id and an
 * action word.
 */
package io.github.gartetec.waywardcraft.client.build;

import io.github.gartetec.waywardcraft.build.Blueprint;
import io.github.gartetec.waywardcraft.build.Placement;
import io.github.gartetec.waywardcraft.network.C2SBuildActionPayload;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The schematic planner. One screen, four pages: files (what is on disk), place (position,
 * facing, push), materials (what still needs fetching) and builds (what is going up, with
 * its hologram).
 */
public class PlannerScreen extends Screen {

    /**
     * The order matters: rebuild pairs Page.values()[i] with the i-th tab label, so reordering
     * these constants relabels the tabs.
     */
    private enum Page { FILES, PLACE, MATERIALS, BUILDS }

    /**
     * Static, so reopening the planner returns to the last page; the constructor only overrides it
     * when it is FILES and a schematic is loaded.
     */
    private static Page page = Page.FILES;
    private static int fileScroll;
    private static int buildScroll;
    private static int materialScroll;
    /**
     * Kept as the raw typed text and parsed only when a move happens, so a half-typed or empty
     * value never throws; stepSize turns it into 1..256.
     */
    private static String step = "1";
    /** The in-place scan screen is this same class in a different mode. */
    private final boolean savingScan;
    /**
     * Per instance, so every scan save starts from "scan"; the name box's responder keeps it
     * current.
     */
    private String scanName = "scan";

    /**
     * Holds the text ClientBuilds.saveScan returned, which the Save button then puts on the action
     * bar.
     */
    private String message = "";

    /** The schematics on disk: read when the screen opens, refilled by Reload. */
    private List<Path> files = new ArrayList<>();

    /**
     * Panel bounds, set by rebuild and read by the layout methods, renderBackground and render.
     */
    private int left, top, w, h;
    /** Text is drawn after the widgets so the fields cannot paint over it. */
    private final List<Object[]> lines = new ArrayList<>();
    /**
     * Entries are {ItemStack, x, y}; the text lines above are {String, x, y, color}, and render
     * casts by those positions.
     */
    private final List<Object[]> icons = new ArrayList<>();

    public PlannerScreen() {
        this(false);
    }

    public PlannerScreen(boolean savingScan) {
        super(Component.literal("Schematic Planner"));
        this.savingScan = savingScan;
        // The file list is read once per screen; only Reload reads the folder again.
        files = ClientBuilds.files();
        // Requests the build list as the screen opens; the Builds page shows whatever
        // ClientBuilds.builds() holds when it is laid out.
        PacketDistributor.sendToServer(new C2SBuildActionPayload(0, "list"));
        // Only FILES is redirected, so a player who left the planner on Materials or Builds stays
        // there.
        if (ClientBuilds.active() != null && page == Page.FILES) page = Page.PLACE;
    }

    @Override
    protected void init() { rebuild(); }

    /** Widgets are rebuilt whenever the page changes. */
    public void rebuild() {
        // Widgets and queued text from the previous layout must go first, or the old page would
        // stay clickable and drawn beneath the new one.
        clearWidgets();
        lines.clear();
        icons.clear();
        // The panel is at most 300x240 and keeps 10 px of margin on smaller windows; e.g. a
        // 250-wide window gives w = 230 and left = 10.
        w = Math.min(width - 20, 300);
        h = Math.min(height - 20, 240);
        left = (width - w) / 2;
        top = (height - h) / 2;
        // Scan mode has no tabs and no pages.
        if (savingScan) {
            saveScan();
            return;
        }

        // Four tabs share w with three 4 px gaps; with w = 300 each tab is 72 px, at offsets 0,
        // 76, 152 and 228.
        int tw = (w - 12) / 4;
        String[] names = {"Files", "Place", "Materials", "Builds"};
        for (int i = 0; i < 4; i++) {
            Page p = Page.values()[i];
            // Each lambda captures its own p, so a press switches to that tab's page and lays it
            // out again.
            Button b = Button.builder(Component.literal(names[i]), x -> {
                page = p;
                rebuild();
            }).bounds(left + i * (tw + 4), top, tw, 18).build();
            // The tab of the page on show is disabled, marking it as selected.
            b.active = page != p;
            addRenderableWidget(b);
        }
        switch (page) {
            case FILES -> files();
            case PLACE -> place();
            case MATERIALS -> materials();
            case BUILDS -> builds();
        }
    }

    /** Long names are clipped to what the gui actually holds. */
    private String fit(String s, int width) {
        if (font.width(s) <= width) return s;
        // Cuts the string so that it plus the ellipsis still fits within width pixels.
        return font.plainSubstrByWidth(s, width - font.width("...")) + "...";
    }

    private void text(String s, int x, int y, int color) {
        // The width allowed runs from x to 4 px short of the panel's right edge, so text starting
        // further right is clipped sooner.
        lines.add(new Object[] {fit(s, w - (x - left) - 4), x, y, color});
    }

    private Button button(String label, int x, int y, int bw, Button.OnPress press) {
        // Labels are clipped 6 px narrower than the button to leave room for its border.
        return addRenderableWidget(Button.builder(Component.literal(fit(label, bw - 6)), press)
                .bounds(x, y, bw, 18).build());
    }

    // --- the in-place scan ------------------------------------------------------------

    /** The scan opened up: name the schematic and write it to the folder. */
    private void saveScan() {
        int y = top + 10;
        text("Save the scanned area as a schematic", left, y, 0xFFFFFF);
        y += 14;
        BlockPos a = ClientBuilds.scanA();
        BlockPos b = ClientBuilds.scanB();
        if (a != null && b != null) {
            // Sizes count both corners: corners at x 0 and x 4 give a width of 5.
            text("From " + a.toShortString() + " to " + b.toShortString()
                    + " (" + (Math.abs(a.getX() - b.getX()) + 1) + "x"
                    + (Math.abs(a.getY() - b.getY()) + 1) + "x"
                    + (Math.abs(a.getZ() - b.getZ()) + 1) + ")", left, y, 0xA0A0A0);
        }
        y += 16;

        EditBox name = addRenderableWidget(new EditBox(font, left, y, w, 18, Component.literal("Name")));
        name.setMaxLength(48);
        name.setValue(scanName);
        name.setResponder(s -> scanName = s);

        y += 24;
        // Two equal buttons separated by a 4 px gap fill the panel width.
        int half = (w - 4) / 2;
        button("Save", left, y, half, x -> {
            message = ClientBuilds.saveScan(scanName);
            // Resets the page so that the next plain opening shows the file list, where the new
            // schematic can be found after Reload.
            page = Page.FILES;
            // The screen closes before the message is shown so it appears over the game view.
            onClose();
            // The result is shown on the action bar once the screen is closed.
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal(message), true);
            }
        });
        button("Cancel", left + half + 4, y, half, x -> {
            // Cancel drops the pending scan through ClientBuilds before closing.
            ClientBuilds.cancelScan();
            onClose();
        });
    }

    // --- files ------------------------------------------------------------------------

    private void files() {
        int y = top + 24;
        int half = (w - 4) / 2;
        button("Open folder", left, y, half,
                b -> net.minecraft.Util.getPlatform().openFile(ClientBuilds.folder().toFile()));
        button("Reload", left + half + 4, y, half, b -> {
            files = ClientBuilds.files();
            rebuild();
        });
        y += 22;
        // Any status from ClientBuilds takes a line and pushes the list down by 12 px.
        if (!ClientBuilds.status().isEmpty()) {
            text(ClientBuilds.status(), left, y, 0xE0E0E0);
            y += 12;
        }
        if (files.isEmpty()) {
            text("No schematics in the folder.", left, y + 4, 0xA0A0A0);
            text("(.litematic, .schem, .schematic or .nbt)", left, y + 16, 0x808080);
            return;
        }

        // Rows of 20 px fit the space left under the header, with at least one row; e.g. with top
        // 0, h 240 and y 46 that is 9 rows.
        int rows = Math.max(1, (top + h - y) / 20);
        // Clamps the shared scroll offset to 0..size-rows; with 12 files and 9 rows it lies in
        // 0..3, and the outer max keeps it at 0 when all files fit or the list shrank after
        // Reload.
        fileScroll = Math.max(0, Math.min(fileScroll, files.size() - rows));
        for (int i = fileScroll; i < Math.min(files.size(), fileScroll + rows); i++) {
            Path p = files.get(i);
            // The file buttons stop 24 px short so the 20 px scroll column beside them stays free.
            button(p.toString(), left, y, w - 24, b -> {
                ClientBuilds.load(p);
                page = Page.PLACE;
                rebuild();
            });
            y += 20;
        }
        if (files.size() > rows) {
            button("^", left + w - 20, top + 46, 20, b -> {
                // Scrolls back a whole screenful, never below 0.
                fileScroll = Math.max(0, fileScroll - rows);
                rebuild();
            });
            button("v", left + w - 20, top + h - 20, 20, b -> {
                // Not clamped here; the clamp in files() pulls an overshoot back on the rebuild
                // that follows.
                fileScroll += rows;
                rebuild();
            });
        }
    }

    // --- place ------------------------------------------------------------------------

    private int stepSize() {
        try {
            // Trims the text and clamps it to 1..256; "", "abc" or "0" give 1 and "500" gives 256.
            return Math.max(1, Math.min(256, Integer.parseInt(step.trim())));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Axis 0 is X, 1 is Y and anything else Z; it reads the live placement rather than the values
     * shown at the last rebuild.
     */
    private static int originAt(int axis) {
        BlockPos o = ClientBuilds.placement().origin();
        return axis == 0 ? o.getX() : axis == 1 ? o.getY() : o.getZ();
    }

    private void place() {
        int y = top + 24;
        ClientBuilds.Loaded active = ClientBuilds.active();
        if (active == null) {
            // Without a loaded schematic, the page shows the ClientBuilds status if any, otherwise
            // a hint, and nothing else.
            text(ClientBuilds.status().isEmpty() ? "Choose a schematic on the Files page."
                    : ClientBuilds.status(), left, y, 0xE0E0E0);
            return;
        }
        EditBox name = addRenderableWidget(new EditBox(font, left, y, w, 18, Component.literal("Name")));
        name.setMaxLength(64);
        name.setValue(ClientBuilds.name());
        // Edits of the name go straight into ClientBuilds, with no rebuild, so typing keeps focus.
        name.setResponder(ClientBuilds::setName);
        y += 22;

        Placement p = ClientBuilds.placement();
        Blueprint bp = active.blueprint();
        text(bp.sizeX + "x" + bp.sizeY + "x" + bp.sizeZ + ", " + bp.solidCount() + " blocks, turned "
                + turnName(p.rotation()) + (p.mirror() == Mirror.NONE ? "" : ", mirrored"), left, y, 0xE0E0E0);
        y += 13;

        // Origin, axis by axis, so a single coordinate is not a retyping of all three.
        String[] axes = {"X", "Y", "Z"};
        // The origin as it stood at this rebuild. The - and + buttons read the current origin, so
        // each press starts from a typed or moved value.
        int[] at = {p.origin().getX(), p.origin().getY(), p.origin().getZ()};
        // Three columns with 4 px gaps; each holds a 10 px axis label, a box of col-48 px and two
        // 18 px buttons in the last 36 px.
        int col = (w - 8) / 3;
        for (int a = 0; a < 3; a++) {
            final int axis = a;
            int bx = left + a * (col + 4);
            text(axes[a], bx, y + 5, 0xFFFFFF);
            EditBox box = addRenderableWidget(new EditBox(font, bx + 10, y, col - 48, 18,
                    Component.literal(axes[a])));
            box.setValue(String.valueOf(at[a]));
            box.setResponder(s -> {
                try {
                    // Each keystroke that parses moves that axis at once; no rebuild happens here,
                    // so the box keeps focus while typing.
                    ClientBuilds.setOrigin(axis, Integer.parseInt(s.trim()));
                } catch (NumberFormatException ignored) {
                    // Half-typed numbers do not move anything.
                }
            });
            button("-", bx + col - 36, y, 18, b -> {
                // E.g. with X at 100 and step "16", one press sets X to 84 and the rebuild shows
                // it in the box.
                ClientBuilds.setOrigin(axis, originAt(axis) - stepSize());
                rebuild();
            });
            button("+", bx + col - 18, y, 18, b -> {
                ClientBuilds.setOrigin(axis, originAt(axis) + stepSize());
                rebuild();
            });
        }
        y += 22;

        text("Step", left, y + 5, 0xFFFFFF);
        EditBox stepBox = addRenderableWidget(new EditBox(font, left + 26, y, 34, 18, Component.literal("Step")));
        stepBox.setValue(step);
        // Stored as typed; stepSize parses it when a move button is pressed.
        stepBox.setResponder(s -> step = s);
        stepBox.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.literal("How many blocks each push or step moves it")));

        // The six direction buttons share the width right of the 64 px step label and box, with
        // five 2 px gaps between them.
        int rest = w - 64;
        int sixth = (rest - 10) / 6;
        String[][] ways = {{"Fwd", "forward"}, {"Back", "back"}, {"Left", "left"},
                {"Right", "right"}, {"Up", "up"}, {"Down", "down"}};
        for (int i = 0; i < ways.length; i++) {
            String way = ways[i][1];
            button(ways[i][0], left + 64 + i * (sixth + 2), y, sixth, b -> {
                // The second string of each pair is the direction word passed to
                // ClientBuilds.push, which moves it stepSize blocks.
                ClientBuilds.push(way, stepSize());
                rebuild();
            }).setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("As you're facing")));
        }
        y += 22;

        int quarter = (w - 12) / 4;
        button("Turn left", left, y, quarter, b -> turn(Rotation.COUNTERCLOCKWISE_90));
        button("Turn right", left + quarter + 4, y, quarter, b -> turn(Rotation.CLOCKWISE_90));
        // FRONT_BACK is offered as Mirror X and LEFT_RIGHT as Mirror Z.
        button("Mirror X", left + 2 * (quarter + 4), y, quarter, b -> mirror(Mirror.FRONT_BACK));
        button("Mirror Z", left + 3 * (quarter + 4), y, quarter, b -> mirror(Mirror.LEFT_RIGHT));
        y += 22;

        int third = (w - 8) / 3;
        // The rebuild runs even without a player so the origin boxes always show the current
        // placement.
        button("Move to me", left, y, third, b -> {
            if (minecraft != null && minecraft.player != null) {
                ClientBuilds.moveTo(minecraft.player.blockPosition());
            }
            rebuild();
        });
        // The label is fixed when laid out, so the toggle must rebuild for it to read the new
        // state.
        button(ClientBuilds.shown() ? "Hide it" : "Show it", left + third + 4, y, third, b -> {
            ClientBuilds.toggleShown();
            rebuild();
        });
        button("Clear: " + (ClientBuilds.clear() ? "on" : "off"), left + 2 * (third + 4), y, third, b -> {
            ClientBuilds.toggleClear();
            rebuild();
        }).setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.literal("Builders break what stands where the schematic has air.")));
        y += 22;

        int half = (w - 4) / 2;
        // After placing, the Builds page shows the new build.
        button("Place build", left, y, half, b -> {
            ClientBuilds.place();
            page = Page.BUILDS;
            rebuild();
        });
        button("Discard", left + half + 4, y, half, b -> {
            // Discarding leaves nothing to position, so the page goes back to the file list.
            ClientBuilds.discard();
            page = Page.FILES;
            rebuild();
        });
        y += 24;
        text("Crouch and scroll with the planner to push it the way you look.", left, y, 0xA0A0A0);
    }

    private static String turnName(Rotation r) {
        return switch (r) {
            case NONE -> "0";
            case CLOCKWISE_90 -> "90";
            case CLOCKWISE_180 -> "180";
            // A quarter turn counterclockwise faces the same way as three clockwise quarter turns,
            // hence 270.
            case COUNTERCLOCKWISE_90 -> "270";
        };
    }

    private void turn(Rotation r) {
        ClientBuilds.turn(r);
        rebuild();
    }

    private void mirror(Mirror m) {
        ClientBuilds.mirror(m);
        rebuild();
    }

    // --- materials --------------------------------------------------------------------

    private void materials() {
        int y = top + 24;
        ClientBuilds.Loaded active = ClientBuilds.active();
        ClientBuilds.Loaded shown = ClientBuilds.shownBlueprint();
        // A loaded schematic wins over a shown hologram, and the placement comes from the same
        // source so the two always belong together.
        ClientBuilds.Loaded of = active != null ? active : shown;
        Placement where = active != null ? ClientBuilds.placement() : ClientBuilds.shownPlacement();
        if (of == null || where == null) {
            text("Load a schematic, or show a placed build's hologram,", left, y, 0xA0A0A0);
            text("to see what it takes.", left, y + 11, 0xA0A0A0);
            return;
        }

        // Totals add up over all materials; e.g. stone 40 of 100 left and glass 0 of 8 left give
        // "40 of 108 still to set".
        List<ClientBuilds.Material> list = ClientBuilds.materials(of.blueprint(), where);
        int total = 0, remaining = 0;
        for (ClientBuilds.Material m : list) {
            total += m.total();
            remaining += m.left();
        }
        text(of.blueprint().name + ": " + remaining + " of " + total + " still to set", left, y, 0xFFFFFF);
        y += 14;

        // Material rows are 18 px high; the clamp below works as in the files list.
        int rows = Math.max(1, (top + h - y) / 18);
        materialScroll = Math.max(0, Math.min(materialScroll, list.size() - rows));
        for (int i = materialScroll; i < Math.min(list.size(), materialScroll + rows); i++) {
            ClientBuilds.Material m = list.get(i);
            // The 16 px item icon sits at the row start and the text starts 20 px in, 4 px lower
            // to line up with the icon's middle.
            icons.add(new Object[] {new ItemStack(m.item()), left, y});
            text(m.left() + " / " + m.total() + "  " + new ItemStack(m.item()).getHoverName().getString(),
                    left + 20, y + 4, m.left() == 0 ? 0x80C080 : 0xE0E0E0);
            y += 18;
        }
        if (list.size() > rows) {
            // The up arrow sits at top + 38, the row after the header line.
            button("^", left + w - 20, top + 38, 20, b -> {
                materialScroll = Math.max(0, materialScroll - rows);
                rebuild();
            });
            button("v", left + w - 20, top + h - 20, 20, b -> {
                materialScroll += rows;
                rebuild();
            });
        }
    }

    // --- builds -----------------------------------------------------------------------

    private void builds() {
        int y = top + 24;
        int half = (w - 4) / 2;
        button("Refresh", left, y, half,
                b -> PacketDistributor.sendToServer(new C2SBuildActionPayload(0, "list")));
        button("Scan area...", left + half + 4, y, half, b -> {
            ClientBuilds.startScan();
            onClose(); // the screen steps aside: the next two right-clicks are corners
        }).setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal(
                "Right-click two corners with the planner, then name it: saved to your schematics folder.")));
        y += 22;
        if (!ClientBuilds.status().isEmpty()) {
            text(ClientBuilds.status(), left, y, 0xE0E0E0);
            y += 12;
        }

        List<CompoundTag> list = ClientBuilds.builds();
        if (list.isEmpty()) {
            text("No builds placed.", left, y + 4, 0xA0A0A0);
            return;
        }

        // Each build takes 46 px: name line, position line, an optional shortage line at +20 and
        // the button row at +26.
        int per = Math.max(1, (top + h - y) / 46);
        buildScroll = Math.max(0, Math.min(buildScroll, list.size() - per));
        for (int i = buildScroll; i < Math.min(list.size(), buildScroll + per); i++) {
            CompoundTag t = list.get(i);
            int id = t.getInt("id");

            int[] s = t.getIntArray("size");
            // Anything but a three-value size array is shown as "?".
            String size = s.length == 3 ? s[0] + "x" + s[1] + "x" + s[2] : "?";
            BlockPos at = Placement.load(t.getCompound("placement")).origin();
            String state;
            if (t.getBoolean("complete")) {
                state = "finished";
            } else if (t.contains("remaining") && t.getInt("remaining") >= 0) {
                state = t.getInt("remaining") + " to go";
            } else {
                state = "not started";
            }
            text("#" + id + " " + t.getString("name") + " (" + size + ")", left, y, 0xFFFFFF);
            text("At " + at.toShortString() + ", " + state + ", " + t.getInt("builders") + " builders",
                    left, y + 10, 0xA0A0A0);

            ListTag missing = t.getList("missing", Tag.TAG_STRING);
            if (!missing.isEmpty()) {
                StringBuilder m = new StringBuilder("Short of: ");
                // At most four short items are listed.
                for (int k = 0; k < Math.min(4, missing.size()); k++) {
                    m.append(k > 0 ? ", " : "").append(missing.getString(k));
                }
                text(m.toString(), left, y + 20, 0xE08080);
            }

            int bw = (w - 8) / 4;
            // The label compares against the id whose hologram ClientBuilds shows, so only that
            // build reads Hide.
            button(ClientBuilds.shownBuild() == id ? "Hide" : "Show", left, y + 26, bw, b -> {
                ClientBuilds.toggleShown(id);
                rebuild();
            }).setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                    Component.literal("Its hologram, where it stands")));
            // Choose, Clear and Take down only send a request and do not rebuild; their labels
            // reflect the build list as last received.
            button("Choose", left + bw + 2, y + 26, bw,
                    b -> PacketDistributor.sendToServer(new C2SBuildActionPayload(id, "select")))
                    .setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                            Component.literal("Then use the planner on a construct to set it building this.")));
            button("Clear: " + (t.getBoolean("clear") ? "on" : "off"), left + 2 * (bw + 2), y + 26, bw,
                    b -> PacketDistributor.sendToServer(new C2SBuildActionPayload(id, "clear")));
            button("Take down", left + 3 * (bw + 2), y + 26, bw,
                    b -> PacketDistributor.sendToServer(new C2SBuildActionPayload(id, "remove")));
            y += 46;
        }
        if (list.size() > per) {
            // Build paging uses the bottom corners because the right edge is taken by the build
            // rows' buttons.
            button("<", left, top + h - 18, 20, b -> {
                buildScroll = Math.max(0, buildScroll - per);
                rebuild();
            });
            // Like the other down arrows, this overshoots and is clamped on the rebuild.
            button(">", left + w - 20, top + h - 18, 20, b -> {
                buildScroll += per;
                rebuild();
            });
        }
    }

    /** Does not pause the game. */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // Paints a translucent dark panel 6 px beyond the panel bounds behind the widgets.
        g.fill(left - 6, top - 6, left + w + 6, top + h + 6, 0xC0101018);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets draw first; the queued text and icons then draw on top of them.
        super.render(g, mouseX, mouseY, partialTick);
        for (Object[] l : lines) {
            g.drawString(font, (String) l[0], (int) l[1], (int) l[2], (int) l[3], false);
        }
        for (Object[] i : icons) {
            g.renderItem((ItemStack) i[0], (int) i[1], (int) i[2]);
        }
    }
}
