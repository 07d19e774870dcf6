/*
 * Edits the flesh structure whose block entity FleshStructure.at finds at the master position, and
 * shows a 3D preview of it. The screen never changes parts itself: step, take, add, lay-out and
 * belongings buttons each send a C2SFleshEditPayload carrying an action number, a part index (-1
 * for the whole structure) and values. The server's reply shows up in later lookups, and tick
 * rebuilds the widgets once the part count changes. init lays out the right-hand panel, render
 * draws the axis readout beside its steppers and then the preview, and the mouse handlers turn and
 * zoom that preview.
 */
package io.github.gartetec.waywardcraft.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.gartetec.waywardcraft.client.limb.LimbModels;
import io.github.gartetec.waywardcraft.client.limb.PatchworkBody;
import io.github.gartetec.waywardcraft.flesh.FleshBlockEntity;
import io.github.gartetec.waywardcraft.flesh.FleshLayout;
import io.github.gartetec.waywardcraft.flesh.FleshPart;
import io.github.gartetec.waywardcraft.flesh.FleshStructure;
import io.github.gartetec.waywardcraft.network.C2SFleshEditPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Editor for a flesh structure: moves and turns its single parts, or
 * the whole structure at once, and shows a turnable preview of it.
 */
public class FleshEditorScreen extends Screen {
    /**
     * Looked up again through be() on every use rather than holding the block entity, so each
     * frame sees the current server-synced parts.
     */
    private final BlockPos master;
    /**
     * Index into parts(); init pulls it back to the last part when the list shrinks, and it stays
     * 0 for an empty list.
     */
    private int selected = 0;
    private boolean whole;
    /**
     * Index of the first part shown in the list, kept between 0 and parts minus rows by init and
     * the "v" button.
     */
    private int listScroll;

    // The preview: dragging with the mouse turns it, the wheel zooms.
    private float viewYaw = 200f;
    private float viewPitch = 25f;
    private float zoom = 1f;
    private boolean dragging;

    private final List<Button> partButtons = new ArrayList<>();
    /**
     * Part count at the last init; tick compares against it to notice parts that were taken or
     * added.
     */
    private int lastCount = -1;

    private static final int PANEL = 150;
    // How many part buttons the panel holds before it scrolls; the
    // real count is sized to the window in init().
    private static final int MAX_ROWS = 8;
    private int rows = MAX_ROWS;

    /** The granularity of a move step, cycled by the step button. */
    private static final float[] MOVES = {0.25F, 0.5F, 1, 2, 4, 8, 16};
    /** The granularity of a turn step, in degrees. */
    private static final float[] TURNS = {1, 5, 15, 45, 90};
    // Static, so the chosen steps persist across menu reopens.
    private static int moveStep = 2;
    /**
     * Indices into MOVES and TURNS; the starting value 2 gives a move of 1 and a turn of 15
     * degrees.
     */
    private static int turnStep = 2;

    public FleshEditorScreen(BlockPos master) {
        super(Component.translatable("screen.waywardcraft.flesh"));
        this.master = master;
    }

    /**
     * Null when no client level is loaded; otherwise whatever FleshStructure.at reports for the
     * master position, which may also be null.
     */
    private @Nullable FleshBlockEntity be() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? null : FleshStructure.at(mc.level, master);
    }

    /**
     * Gives an empty list instead of null, so callers only need size checks.
     */
    private List<FleshPart> parts() {
        FleshBlockEntity be = be();
        return be == null ? List.of() : be.parts();
    }

    @Override
    protected void init() {
        partButtons.clear();
        List<FleshPart> parts = parts();
        this.lastCount = parts.size();
        // With no parts this yields 0, so selected never goes negative.
        if (this.selected >= parts.size()) this.selected = Math.max(0, parts.size() - 1);

        // Size the part list to the height left over by the fixed
        // widgets above and below it.
        int fixed = 8 + 22 + 6 + 120 + 4 + 88 + 22 + 4;
        // The fixed widgets take 274 pixels; a 480-high window gives 206 / 18 = 11, capped to 8
        // rows, while a 300-high one gives 1, raised to the minimum of 3.
        rows = Math.max(3, Math.min(MAX_ROWS, (height - fixed) / 18));
        // Keeps the last page full: 10 parts with 8 rows allow a scroll of at most 2.
        listScroll = Math.min(listScroll, Math.max(0, parts.size() - rows));

        int x = width - PANEL - 6;
        int y = 8;
        addRenderableWidget(Button.builder(
                Component.translatable(whole ? "screen.waywardcraft.flesh.whole"
                        : "screen.waywardcraft.flesh.one"),
                b -> { whole = !whole; rebuildWidgets(); }).bounds(x, y, PANEL, 18).build());
        y += 22;
        // The arrows sit in the 20-pixel strip that the part buttons leave free on the right, "^"
        // on the first row and "v" on the last.
        addRenderableWidget(Button.builder(Component.literal("^"),
                b -> { listScroll = Math.max(0, listScroll - 1); rebuildWidgets(); })
                .bounds(x + PANEL - 18, y, 18, 18).build());
        for (int row = 0; row < rows; row++) {
            int i = row + listScroll;
            if (i >= parts.size()) break;
            FleshPart p = parts.get(i);
            // A per-row copy of i for the lambda to capture.
            int index = i;
            Button b = Button.builder(label(p), btn -> { this.selected = index; rebuildWidgets(); })
                    .bounds(x, y + row * 18, PANEL - 20, 18).build();
            // Disabling the selected part's button marks it as chosen; in whole mode every part
            // button stays clickable.
            b.active = index != this.selected || whole;
            partButtons.add(addRenderableWidget(b));
        }
        addRenderableWidget(Button.builder(Component.literal("v"),
                b -> { listScroll = Math.min(Math.max(0, parts().size() - rows), listScroll + 1);
                    rebuildWidgets(); })
                .bounds(x + PANEL - 18, y + (rows - 1) * 18, 18, 18).build());

        // Advances by the full row count even when fewer part buttons were drawn, so the steppers
        // do not move with the list length.
        y += rows * 18 + 6;
        // Axes 0-2 move and 3-5 turn; the 20-pixel pitch matches the readout spacing in render.
        for (int k = 0; k < 6; k++) {
            final int axis = k;
            int ry = y + k * 20;
            addRenderableWidget(Button.builder(Component.literal("-"), b -> step(axis, -1))
                    .bounds(x + PANEL - 42, ry, 20, 18).build());
            addRenderableWidget(Button.builder(Component.literal("+"), b -> step(axis, 1))
                    .bounds(x + PANEL - 20, ry, 20, 18).build());
        }
        y += 6 * 20 + 4;
        // Shift cycles the step sizes backwards.
        final int half = (PANEL - 4) / 2;
        addRenderableWidget(Button.builder(moveLabel(), b -> {
            // floorMod wraps both ways: with shift held, move step 0 goes to -1 and becomes 6, the
            // 16 entry.
            moveStep = Math.floorMod(moveStep + (Screen.hasShiftDown() ? -1 : 1), MOVES.length);
            // Only this button's text changes, so no rebuild is needed.
            b.setMessage(moveLabel());
        }).bounds(x, y, half, 18).build());
        addRenderableWidget(Button.builder(turnLabel(), b -> {
            turnStep = Math.floorMod(turnStep + (Screen.hasShiftDown() ? -1 : 1), TURNS.length);
            b.setMessage(turnLabel());
        }).bounds(x + half + 4, y, half, 18).build());
        // Take acts on the selected part; Add targets the whole
        // structure when "whole" is on.
        y += 4 + 18;
        addRenderableWidget(Button.builder(
                Component.translatable("screen.waywardcraft.flesh.take"),
                b -> send(1, selected)).bounds(x, y, half, 18).build());
        addRenderableWidget(Button.builder(
                Component.translatable("screen.waywardcraft.flesh.add"),
                b -> send(2, whole ? -1 : selected))
                .bounds(x + half + 4, y, half, 18).build());
        // Laying out and belongings are only available for a body.
        y += 22;
        FleshBlockEntity be = be();
        // Read only when the widgets are built, so a change to isBody shows up at the next
        // rebuild.
        boolean body = be != null && be.isBody();
        Button layOut = Button.builder(
                Component.translatable("screen.waywardcraft.flesh.lay_out"),
                b -> send(6, -1)).bounds(x, y, half, 18).build();
        layOut.active = body;
        addRenderableWidget(layOut);
        Button belongings = Button.builder(
                Component.translatable("screen.waywardcraft.flesh.belongings"),
                b -> send(5, -1))
                .bounds(x + half + 4, y, half, 18).build();
        belongings.active = body;
        addRenderableWidget(belongings);
        y += 22;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(x, y, PANEL, 18).build());
    }

    private static Component moveLabel() {
        return Component.translatable("screen.waywardcraft.flesh.move_step", number(MOVES[moveStep]));
    }

    private static Component turnLabel() {
        return Component.translatable("screen.waywardcraft.flesh.turn_step", number(TURNS[turnStep]));
    }

    private static String number(float v) {
        // Whole values print without a fraction: 2.0 becomes "2" while 0.25 stays "0.25".
        return v == Math.rint(v) ? String.valueOf((int) v) : String.valueOf(v);
    }

    private static Component label(FleshPart p) {
        Component part = Component.translatable(p.part().translationKey() + ".title");
        // An empty source name shows just the part title; otherwise the name is added through the
        // part_of key.
        return p.source().name().isEmpty()
                ? part
                : Component.translatable("screen.waywardcraft.flesh.part_of",
                part, p.source().name());
    }

    private void send(int action, int index, float... values) {
        PacketDistributor.sendToServer(
                C2SFleshEditPayload.of(master, action, index, values));
    }

    /** One adjust step on a single part (or the whole structure):
     *  axes 0-2 move along x/y/z, 3-5 turn. */
    private void step(int axis, int sign) {
        List<FleshPart> parts = parts();
        // With no parts nothing is sent, in either mode.
        if (parts.isEmpty()) return;
        float move = MOVES[moveStep] * sign;
        float turn = TURNS[turnStep] * sign;
        // Whole mode sends a delta with one non-zero component: axis 4, sign -1 and turn step 2
        // send action 4 with (0, -15, 0).
        if (whole) {
            if (axis < 3) {
                float[] d = new float[3];
                d[axis] = move;
                send(3, -1, d[0], d[1], d[2]);
            } else {
                float[] d = new float[3];
                d[axis - 3] = turn;
                send(4, -1, d[0], d[1], d[2]);
            }
            return;
        }
        // Guards against a list that shrank before the next rebuild.
        if (selected >= parts.size()) return;
        FleshPart p = parts.get(selected);
        // A single part gets its new absolute position rather than a delta: x 3 with a move of 1
        // sends (4, y, z) with action 0.
        if (axis < 3) {
            float[] v = {p.x(), p.y(), p.z()};
            v[axis] += move;
            send(0, selected, v);
        } else {
            // Turns send action 7 with the axis as 0-2 and the signed angle.
            send(7, selected, axis - 3, turn);
        }
    }

    @Override
    public void tick() {
        super.tick();
        FleshBlockEntity be = be();
        // Closes once the block entity is gone or has no parts left.
        if (be == null || be.parts().isEmpty()) { onClose(); return; }
        // init stores the new count, so this fires once per change.
        if (be.parts().size() != lastCount) rebuildWidgets(); // taken/added
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        List<FleshPart> parts = parts();
        int x = width - PANEL - 6;

        g.drawString(font, title, 8, 8, 0xFFFFFF);
        g.drawString(font, Component.translatable("screen.waywardcraft.flesh.hint"),
                8, height - 14, 0xA0A0A0);

        // The axis readout for the selected part, beside its steppers.
        int y = 30 + rows * 18 + 6;
        String[] names = whole ? new String[]{"X", "Y", "Z", "Pitch", "Yaw", "Roll"}
                : new String[]{"X", "Y", "Z", "Bend", "Twist", "Swing"};
        // Only a single part gets values; whole mode and the turn rows show bare names.
        FleshPart p = whole || selected >= parts.size() ? null : parts.get(selected);
        for (int k = 0; k < 6; k++) {
            String value = "";
            if (p != null && k < 3) {
                float[] v = {p.x(), p.y(), p.z()};
                value = String.format("%.2f", v[k]);
            }
            g.drawString(font, names[k] + (value.isEmpty() ? "" : ": " + value), x, y + k * 20 + 5,
                    0xE0E0E0);
        }

        renderView(g, parts);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // A backdrop behind the flesh, clear of the panel.
        g.fill(6, 20, width - PANEL - 12, height - 20, 0x60000000);
    }

    /** The model preview, autoscaled to the space left of the panel and
     *  turned by dragging. */
    private void renderView(GuiGraphics g, List<FleshPart> parts) {
        // A null bounds draws no preview at all.
        AABB b = FleshLayout.bounds(parts);
        if (b == null) return;
        int left = 6, right = width - PANEL - 12, top = 20, bottom = height - 20;
        double size = Math.max(b.getXsize(),
                Math.max(b.getYsize(), b.getZsize())) / 16.0;
        // The largest extent, divided by 16, fills 60% of the shorter side: a 400 by 300 view and
        // a 32-unit extent give 300 * 0.6 / 2 = 90 pixels per unit before zoom; Math.max(1.0,
        // size) stops small structures from being blown up past that.
        float scale = (float) (Math.min(right - left, bottom - top)
                        * 0.60 / Math.max(1.0, size)) * zoom;

        g.enableScissor(left, top, right, bottom);
        PoseStack ps = g.pose();
        ps.pushPose();
        // Centres the preview in the view; z 200 lifts it in front of the flat GUI layers.
        ps.translate((left + right) / 2f, (top + bottom) / 2f, 200F);
        // The negative z scale and the half turn about Z map model space onto GUI space, where y
        // grows downward.
        ps.scale(scale, scale, -scale);
        ps.mulPose(Axis.ZP.rotationDegrees(180.0F));
        ps.mulPose(Axis.XP.rotationDegrees(-viewPitch));
        ps.mulPose(Axis.YP.rotationDegrees(viewYaw));
        // Recentres on the bounds so dragging turns the structure around its middle.
        ps.translate(-b.getCenter().x / 16.0, -b.getCenter().y / 16.0,
                -b.getCenter().z / 16.0);
        // Inventory-style lighting for the models; setupFor3DItems puts the GUI lighting back
        // afterwards.
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buf = Minecraft.getInstance()
                .renderBuffers().bufferSource();
        for (int i = 0; i < parts.size(); i++) {
            FleshPart p = parts.get(i);
            // Highlight the edited part, or every part in whole mode.
            boolean lit = whole || i == selected;
            ps.pushPose();
            // Part positions are divided by 16, the same factor used for the bounds above.
            ps.translate(p.x() / 16F, p.y() / 16F, p.z() / 16F);
            ps.mulPose(p.modelToWorld());
            LimbModels.renderPart(ps, buf, net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, lit
                            ? PatchworkBody.HIGHLIGHT
                            : OverlayTexture.NO_OVERLAY,
                    p.source(), p.part(), null, p.noseless());
            ps.popPose();
        }
        // Draws the batched parts while the scissor and preview lighting are still set.
        buf.endBatch();
        Lighting.setupFor3DItems();
        ps.popPose();
        g.disableScissor();
    }

    private boolean inView(double mx, double my) {
        return mx >= 6 && mx <= width - PANEL - 12 && my >= 20 && my <= height - 20;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a drag starts only on empty view space.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (inView(mouseX, mouseY)) { dragging = true; return true; }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
            double dx, double dy) {
        if (dragging) {
            viewYaw += (float) dx;
            // Pitch stops at ±89 degrees so the view cannot flip over the top; yaw is left
            // unbounded.
            viewPitch = Math.max(-89f, Math.min(89f, viewPitch + (float) dy));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (inView(mouseX, mouseY)) {
            // Each notch multiplies or divides the zoom by 1.1, kept within 0.3 to 4.
            zoom = Math.max(0.3F, Math.min(4F, zoom * (scrollY > 0 ? 1.1F : 1F / 1.1F)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
