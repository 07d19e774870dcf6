/*
 * Draws a pannable board for whichever skill trees a SkillView supplies: one tab per tree, a
 * points line with a progress bar, elbow connectors between visible parents and children, and
 * framed node icons styled by unlock state. init sizes and centers the window, refreshes the tree
 * list and centers the board. render asks the view for all unlock data on every frame, so the
 * board follows the view's current answers without being rebuilt. The three mouse handlers share
 * the drag flag and the scroll offset: a press clears the flag, a drag pans and sets it, and a
 * release unlocks a node only when no drag happened.
 */
package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.SkillNode;
import io.github.gartetec.akosevilskilltree.SkillReward;
import io.github.gartetec.akosevilskilltree.SkillTree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The skill-tree board: a {@link SkillTree} is a pannable canvas of icon nodes with connector
 * lines. Several trees are available — switch between them with the tabs along the top. Pan by
 * dragging; click a node to unlock.
 *
 * <p>Aesthetically the board is the advancement window (tabs + scroll background).
 */
public class SkillTreeScreen extends Screen {

    /**
     * Side of a node square in pixels, used for the frame size, the hit tests, the centering
     * bounds and the connector anchors at NODE / 2.
     */
    private static final int NODE = 26;
    private static final int PAD = 9;     // board insets within the window
    private static final int TAB = 28;    // tab height
    private static final int HEADER = 22; // points line / tabs band

    /** Where this screen's data comes from — the local player, or a hired construct. */
    private final SkillView view;
    /**
     * Filled only by refreshTrees from the view; selected indexes into it and is clamped to
     * 0..size-1, or 0 when the list is empty.
     */
    private final List<SkillTree> trees = new ArrayList<>();
    private int selected = 0;

    /** Board scroll offset, in canvas pixels. */
    private double scrollX, scrollY;
    /**
     * Cleared on every press and set once a drag event moves more than half a pixel, so a release
     * after panning is not taken as a click.
     */
    private boolean dragged;

    /** The board window's panel rect, computed in {@link #init()}. */
    private int winX, winY, winW, winH;

    public SkillTreeScreen() { this(new SkillView.Own()); }

    /**
     * Opens directly to the tree with the given id (looked up in the client's tree list).
     */
    public SkillTreeScreen(net.minecraft.resources.ResourceLocation open) {
        // Trees are loaded here because init has not run yet; init reloads them later, and the
        // clamp there keeps this index.
        this(new SkillView.Own());
        refreshTrees();
        // The last matching id wins; if none matches, the first tab stays selected.
        for (int i = 0; i < trees.size(); i++) if (trees.get(i).id().equals(open)) selected = i;
    }

    /** A skill menu over another entity's data — see {@link SkillView.Construct}. */
    public SkillTreeScreen(SkillView view) {
        super(net.minecraft.network.chat.Component.translatable("akosevilskilltree.skill.screen.title"));
        this.view = view;
    }

    public SkillView view() { return view; }

    /** Re-collects the trees this view shows. */
    private void refreshTrees() {
        trees.clear();
        trees.addAll(view.trees());
        // With no trees, Math.max gives an upper bound of 0, so selected becomes 0 and tree()
        // returns null.
        selected = Mth.clamp(selected, 0, Math.max(0, trees.size() - 1));
    }

    /** Re-reads the trees into the open screen, keeping the selected tab. */
    public void refresh() {
        int keep = selected;
        refreshTrees();
        // The tab survives when it still exists; if the list drops from five trees to three while
        // tab 4 is open, tab 2 is selected. The scroll offset is left as it is.
        selected = Mth.clamp(keep, 0, Math.max(0, trees.size() - 1));
    }

    @Override
    protected void init() {
        refreshTrees();
        // The window is at most 380 by 240 and keeps a 10 px margin on small screens; at a width
        // of 300, winW is 280 and winX is 10.
        winW = Math.min(width - 20, 380);
        winH = Math.min(height - 20, 240);
        winX = (width - winW) / 2;
        winY = (height - winH) / 2;
        // Runs on every init, including resizes, so any panning done so far is reset.
        centerOnRoot();
    }

    /**
     * Null when the view has no trees; every caller checks for it.
     */
    private SkillTree tree() { return trees.isEmpty() ? null : trees.get(selected); }

    /** Centers the board on the bounds of its nodes (call when switching trees or opening). */
    private void centerOnRoot() {
        SkillTree t = tree();
        if (t == null) return;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (SkillNode n : t.skills().values()) {
            minX = Math.min(minX, n.x()); maxX = Math.max(maxX, n.x());
            minY = Math.min(minY, n.y()); maxY = Math.max(maxY, n.y());
        }
        // A tree with no nodes leaves the scroll offset unchanged.
        if (minX == Integer.MAX_VALUE) return;
        // Centers the node bounds, including one node width. Example: canvasW 362 (380 - 18) with
        // node x from 0 to 100 gives a width of 126, so scrollX = (362 - 126) / 2 - 0 = 118.
        scrollX = (canvasW() - (maxX - minX + NODE)) / 2.0 - minX;
        scrollY = (canvasH() - (maxY - minY + NODE)) / 2.0 - minY;
    }

    // ----- geometry ----------------------------------------------------------------------

    private int canvasX() { return winX + PAD; }
    /**
     * The canvas starts below the header and tab bands and is padded by PAD only at the bottom;
     * with winH 240, canvasH is 240 - 22 - 28 - 9 = 181.
     */
    private int canvasY() { return winY + HEADER + TAB; }
    private int canvasW() { return winW - PAD * 2; }
    private int canvasH() { return winH - HEADER - TAB - PAD; }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        super.render(gui, mouseX, mouseY, partialTick);
        Player player = minecraft.player;
        // Without a client player nothing past the screen background is drawn.
        if (player == null) return;

        // Advancement-like window frame.
        gui.fill(winX - 2, winY - 2, winX + winW + 2, winY + winH + 2, 0xFF000000);
        // Nested fills, each inset one pixel, build the bevelled frame inside the two-pixel black
        // outline.
        gui.fill(winX, winY, winX + winW, winY + winH, 0xFFC6C6C6);
        gui.fill(winX + 1, winY + 1, winX + winW - 1, winY + winH - 1, 0xFF8B8B8B);
        gui.fill(winX + 2, winY + 2, winX + winW - 2, winY + winH - 2, 0xFFC6C6C6);

        SkillTree t = tree();
        if (t == null) {
            // With no tree, only this message is drawn, and there are no tabs or canvas.
            gui.drawCenteredString(font, net.minecraft.network.chat.Component.translatable("akosevilskilltree.skill.screen.none"), width / 2, winY + winH / 2, 0x404040);
            return;
        }

        // Heading and points line. A view over another entity prefixes its name to the tree title.
        Component heading = view.heading().getString().isEmpty()
                ? t.title().copy().withStyle(ChatFormatting.BOLD)                                   // the player's own tree
                : view.heading().copy().append(": ").append(t.title()).withStyle(ChatFormatting.BOLD); // "<name>: <tree>"
        // The heading is cut to half the window width so it stays clear of the right-aligned
        // points text.
        gui.drawString(font, font.plainSubstrByWidth(heading.getString(), winW / 2), winX + PAD, winY + 7, 0x3F3F3F, false);
        net.minecraft.network.chat.MutableComponent points = Component.translatable("akosevilskilltree.skill.screen.points", t.pointsName(), view.points(t));
        gui.drawString(font, points, winX + winW - PAD - font.width(points), winY + 7, 0x3F3F3F, false);

        // Progress toward the next point, as a thin bar under the points line with a hover read.
        double progress = view.progress(t);
        // The bar is at least 90 px wide, or as wide as the points text, and is right-aligned
        // beneath it.
        int barW = Math.max(90, font.width(points));
        int barX = winX + winW - PAD - barW;
        int barY = winY + 7 + 10;
        gui.fill(barX, barY, barX + barW, barY + 3, 0xFF3A3A3A);
        // The filled width is barW * min(1, progress / 100); for barW 90 and progress 50 that is
        // 45 px, and anything over 100 shows a full bar.
        gui.fill(barX, barY, barX + (int) Math.round(barW * Math.min(1.0, progress / 100.0)), barY + 3, 0xFF7FD34E);
        // The hover area runs from just above the points text down to the bar.
        if (mouseX >= barX && mouseX <= barX + barW && mouseY >= winY + 5 && mouseY <= barY + 4) {
            gui.renderTooltip(font, net.minecraft.network.chat.Component.literal("Next point: " + (int) Math.floor(progress) + "/100"), mouseX, mouseY);
        }

        // Tabs (one per tree), spaced 30 px apart.
        for (int i = 0; i < trees.size(); i++) {
            // Tabs are TAB (28) px wide at a 30 px step, leaving 2 px gaps; mouseClicked uses the
            // same formula, so the two must change together.
            int tx = winX + PAD + i * 30;
            int ty = winY + HEADER;
            gui.fill(tx, ty, tx + TAB, ty + TAB - 2, i == selected ? 0xFF6F6F6F : 0xFF4A4A4A);
            gui.renderItem(trees.get(i).icon(), tx + 6, ty + 5);
        }

        // Canvas: scroll background + connector lines + nodes, all clipped to the board.
        int cx = canvasX(), cy = canvasY(), cw = canvasW(), ch = canvasH();
        // The scissor clips the background tiles, connectors and nodes to the canvas rect until
        // disableScissor.
        gui.enableScissor(cx, cy, cx + cw, cy + ch);
        // The offset is rounded the same way in mouseReleased, so click targets match the drawn
        // positions.
        int ox = (int) Math.round(scrollX), oy = (int) Math.round(scrollY);
        // Tiling starts at floorMod(offset, 16) - 16, so the tiles move with the scroll and cover
        // the left and top edges; ox = -5 gives floorMod 11 and a start of -5. The loops run to
        // size + 16 to fill the far edges.
        for (int x = Math.floorMod(ox, 16) - 16; x < cw + 16; x += 16)
            for (int y = Math.floorMod(oy, 16) - 16; y < ch + 16; y += 16)
                gui.blit(t.background(), cx + x, cy + y, 0.0F, 0.0F, 16, 16, 16, 16);

        // Connector lines: a dark under-stroke then a light over-stroke, like the advancement tree.
        for (SkillNode n : t.skills().values()) {
            // A connector is drawn only when both the child and its parent are visible; parent ids
            // not found in the tree are skipped.
            if (!view.visible(t, n)) continue;
            for (String pid : n.parents()) {
                SkillNode p = t.skills().get(pid);
                if (p == null || !view.visible(t, p)) continue;
                // Both ends anchor at the centers of their nodes.
                int x1 = cx + ox + p.x() + NODE / 2, y1 = cy + oy + p.y() + NODE / 2;
                int x2 = cx + ox + n.x() + NODE / 2, y2 = cy + oy + n.y() + NODE / 2;
                // The light stroke follows the child's unlocked state, not the parent's.
                boolean lit = view.unlocked(t, n);
                // The 3 px dark pass goes first so the 1 px pass draws over its middle.
                elbow(gui, x1, y1, x2, y2, 0xFF000000, 3);
                elbow(gui, x1, y1, x2, y2, lit ? 0xFFFFFFFF : 0xFF909090, 1);
            }
        }

        // Nodes.
        SkillNode hovered = null;
        for (SkillNode n : t.skills().values()) {
            if (!view.visible(t, n)) continue;
            int nx = cx + ox + n.x(), ny = cy + oy + n.y();
            boolean unlocked = view.unlocked(t, n);
            // Unlockability is only asked for when the node is not already unlocked.
            boolean can = !unlocked && view.canUnlock(t, n);

            ResourceLocation frame = frame(n.frame(), unlocked);
            gui.blitSprite(frame, nx, ny, NODE, NODE);
            gui.renderItem(n.icon(), nx + 5, ny + 5);
            // Only nodes that are neither unlocked nor unlockable are dimmed.
            if (!unlocked && !can) gui.fill(nx + 1, ny + 1, nx + NODE - 1, ny + NODE - 1, 0x88000000); // locked dim
            // Root nodes and nodes without parents get a star at the top-right corner.
            if (n.root() || n.parents().isEmpty()) gui.drawString(font, net.minecraft.network.chat.Component.literal("★"), nx + NODE - 7, ny - 3, 0xFFE9B94A, true);

            // The cursor must be inside both the node and the canvas, so nodes scrolled under the
            // clip show no tooltip. If nodes overlap, the last one iterated wins.
            if (mouseX >= nx && mouseX < nx + NODE && mouseY >= ny && mouseY < ny + NODE && mouseX >= cx && mouseX < cx + cw && mouseY >= cy && mouseY < cy + ch)
                hovered = n;
        }
        // The scissor is dropped before the tooltip so the tooltip is not clipped to the canvas.
        gui.disableScissor();

        if (hovered != null) gui.renderTooltip(font, tooltip(player, t, hovered), java.util.Optional.empty(), mouseX, mouseY);
    }

    private static ResourceLocation frame(String type, boolean unlocked) {
        // Any frame type other than goal or challenge falls back to task.
        String name = switch (type) { case "goal" -> "goal"; case "challenge" -> "challenge"; default -> "task"; };
        return ResourceLocation.withDefaultNamespace("advancements/" + name + "_frame_" + (unlocked ? "obtained" : "unobtained"));
    }

    /** Horizontal-vertical-horizontal elbow of width {@code thick} — the advancement tree's link style. */
    private static void elbow(GuiGraphics gui, int x1, int y1, int x2, int y2, int color, int thick) {
        // For thick 3, h is 1 and each stroke covers three rows or columns around the path; for
        // thick 1, h is 0 and it is one pixel wide.
        int h = thick / 2;
        int midX = (x1 + x2) / 2;
        // The path runs horizontally at y1 to the midpoint x, vertically there, then horizontally
        // at y2; the + 1 on each far edge makes the end pixel inclusive.
        gui.fill(Math.min(x1, midX), y1 - h, Math.max(x1, midX) + 1, y1 + h + 1, color);
        gui.fill(midX - h, Math.min(y1, y2), midX + h + 1, Math.max(y1, y2) + 1, color);
        gui.fill(Math.min(midX, x2), y2 - h, Math.max(midX, x2) + 1, y2 + h + 1, color);
    }

    // ----- tooltip: title, description, requirements (✓/✘), rewards, notes, status --------

    private List<Component> tooltip(net.minecraft.world.entity.player.Player player, SkillTree t, SkillNode n) {
        List<Component> lines = new ArrayList<>();
        boolean unlocked = view.unlocked(t, n);
        // Same precedence as render: an unlocked node is never reported as unlockable.
        boolean can = !unlocked && view.canUnlock(t, n);

        // The title is gold when unlocked, white when unlockable and gray otherwise.
        lines.add(n.title().copy().withStyle(unlocked ? ChatFormatting.GOLD : can ? ChatFormatting.WHITE : ChatFormatting.GRAY, ChatFormatting.BOLD));
        // Starting points are labelled, except on nodes that are taken automatically
        // (display-only or awakened ones).
        boolean automatic = n.displayOnly() || n.awaken() != null;
        // Nodes taken automatically get no starting-point label even when they are roots.
        if ((n.root() || n.parents().isEmpty()) && !automatic)
            lines.add(Component.literal("★ Starting point").withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        if (!n.description().getString().isEmpty())
            lines.add(n.description().copy().withStyle(ChatFormatting.GRAY));

        // Once the node is unlocked, every requirement is shown as met, whatever its current
        // state.
        List<SkillAPI.Requirement> reqs = view.requirements(t, n);
        if (!reqs.isEmpty()) {
            lines.add(Component.empty());
            lines.add(Component.translatable("akosevilskilltree.skill.screen.requirements").withStyle(ChatFormatting.YELLOW));
            for (SkillAPI.Requirement r : reqs)
                lines.add(Component.literal(r.met() || unlocked ? " ✔ " : " ✘ " )
                        .withStyle(r.met() || unlocked ? ChatFormatting.GREEN : ChatFormatting.RED)
                        .append(r.text().copy().withStyle(r.met() || unlocked ? ChatFormatting.GREEN : ChatFormatting.RED)));
        }
        if (!n.rewards().isEmpty()) {
            lines.add(Component.empty());
            lines.add(Component.translatable("akosevilskilltree.skill.screen.rewards").withStyle(ChatFormatting.YELLOW));
            for (SkillReward r : n.rewards()) lines.add(Component.literal(" • ").append(r.describe()).withStyle(ChatFormatting.AQUA));
        }
        // Extra notes supplied by the view.
        java.util.List<Component> notes = view.notes(t, n);
        // View notes sit after the rewards, behind their own blank separator.
        if (!notes.isEmpty()) { lines.add(Component.empty()); lines.addAll(notes); }
        lines.add(Component.empty());
        // The status line checks done, then clickable, then automatic, then locked, in that order.
        lines.add(Component.translatable(unlocked ? "akosevilskilltree.skill.screen.done" : can ? "akosevilskilltree.skill.screen.click" : automatic ? "akosevilskilltree.skill.screen.automatic" : "akosevilskilltree.skill.screen.locked").withStyle(unlocked ? ChatFormatting.GOLD : can ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        return lines;
    }

    // ----- input: tab pick · click unlock · drag to pan ----------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Each press starts a possible click; mouseDragged sets the flag if the pointer moves.
        dragged = false;
        // Tabs.
        for (int i = 0; i < trees.size(); i++) {
            int tx = winX + PAD + i * 30, ty = winY + HEADER;
            // Uses the same geometry as the tab drawing in render; picking a tab recenters the
            // board on the new tree.
            if (mouseX >= tx && mouseX < tx + TAB && mouseY >= ty && mouseY < ty + TAB - 2) {
                selected = i; centerOnRoot(); return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only a left-button release with no drag counts as a click.
        if (!dragged && button == 0) {
            SkillTree t = tree();
            net.minecraft.world.entity.player.Player player = minecraft.player;
            if (t != null && player != null) {
                int cx = canvasX(), cy = canvasY();
                int ox = (int) Math.round(scrollX), oy = (int) Math.round(scrollY);
                // Clicks outside the canvas are ignored, so nodes hidden by the clip cannot be
                // clicked.
                if (mouseX >= cx && mouseX < cx + canvasW() && mouseY >= cy && mouseY < cy + canvasH()) {
                    for (SkillNode n : t.skills().values()) {
                        if (!view.visible(t, n)) continue;
                        int nx = cx + ox + n.x(), ny = cy + oy + n.y();
                        // The first visible node under the cursor consumes the click even when it
                        // cannot be unlocked; the unlock request goes through the view.
                        if (mouseX >= nx && mouseX < nx + NODE && mouseY >= ny && mouseY < ny + NODE) {
                            if (view.canUnlock(t, n)) view.unlock(t, n);
                            return true;
                        }
                    }
                }
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0) {
            // Panning has no bounds, and every left-button drag event moves the board.
            scrollX += dragX; scrollY += dragY;
            if (Math.abs(dragX) + Math.abs(dragY) > 0.5) dragged = true;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Keeps the game running while the board is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
