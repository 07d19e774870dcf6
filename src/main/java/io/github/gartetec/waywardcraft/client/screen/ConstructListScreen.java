/*
 * A client screen that draws a book beside a scrollable list of every construct described by the
 * given tags, with the control panel of the selected construct open on the book. Selecting an
 * entry replaces the ConstructPanel through choose(), which closes the old panel before opening
 * the new one. Every widget, the panel's included, is thrown away and re-added by build() on each
 * selection, scroll or tab click. The panel adds its own widgets through the Host methods put()
 * and rebuild(). The selected entry and tab are kept in static fields, so a new instance reopens
 * at them.
 */
package io.github.gartetec.waywardcraft.client.screen;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A book listing every construct you have raised, with the control panel of the selected one
 * open beside the list.
 */
public class ConstructListScreen extends Screen implements ConstructPanel.Host {

    private static final ResourceLocation BOOK = ResourceLocation.withDefaultNamespace("textures/gui/book.png");
    /**
     * The book texture's 192-pixel region times 1.55 gives about 297 pixels, the on-screen size
     * BOOK_PX uses for layout.
     */
    private static final float SCALE = 1.55F;
    private static final int BOOK_PX = 297;
    private static final int INK = 0x3B2A1A;

    // the book reopens where you left it
    private static int lastSelected;
    private static int lastPage;

    private final List<CompoundTag> entries;
    private int selected;
    private int scroll;
    /**
     * lastPage holds an ordinal of Page, so this picks the tab last used in any instance, and the
     * first one on the first open.
     */
    private ConstructPanel.Page page = ConstructPanel.Page.values()[lastPage];
    private ConstructPanel panel;

    public ConstructListScreen(List<CompoundTag> entries) {
        super(Component.literal("Your Constructs"));
        this.entries = entries;
        // Clamps the remembered index to the list: with lastSelected 5 and three entries it opens
        // entry 2. With no entries it is 0, and choose() then leaves the panel null.
        this.selected = Math.min(lastSelected, Math.max(0, entries.size() - 1));
        choose(selected);
    }

    /** Open the panel for entry `index` - or an empty space, when there are no entries. */
    private void choose(int index) {
        // The old panel is closed before it is dropped, so each opened() is matched by a closed().
        if (panel != null) panel.closed();
        panel = null;
        if (entries.isEmpty()) return;
        selected = index;
        lastSelected = index;
        CompoundTag e = entries.get(index);
        panel = new ConstructPanel(this, e.getUUID("id"), e.getCompound("orders"),
                e.getString("status"), e.getString("name"));
        // The new panel starts on the tab already chosen, not on its own default.
        panel.page = page;
        panel.opened();
    }

    private int bookLeft() {
        // Centres the book, then shifts it 40 pixels right to leave room for the list on its left.
        return (width - BOOK_PX) / 2 + 40;
    }

    private int bookTop() {
        return Math.max(0, (height - BOOK_PX) / 2 - 4);
    }

    @Override
    protected void init() {
        build();
    }

    @Override
    public void removed() {
        if (panel != null) panel.closed();
    }

    /** Rebuild the widgets - the list, the tabs, the panel, all of them, because everything is
     *  positioned from the book. Called on every page turn. */
    private void build() {
        clearWidgets();
        int left = bookLeft(), top = bookTop();
        int listX = Math.max(4, left - 124);
        int rows = 11;
        // Keeps the 11-row window inside the list: with 15 entries scroll is at most 4; with fewer
        // than 11 the negative bound becomes 0.
        scroll = Math.max(0, Math.min(scroll, entries.size() - rows));

        if (scroll > 0) addRenderableWidget(Button.builder(Component.literal("^"),
                b -> { scroll--; build(); }).bounds(listX, top + 4, 118, 14).build());
        for (int i = scroll; i < Math.min(entries.size(), scroll + rows); i++) {
            CompoundTag e = entries.get(i);
            final int idx = i;
            String label = (i == selected ? "\u00BB " : "") + e.getString("name");
            // The label is cut to 110 pixels so it fits the 118-wide button.
            Button b = Button.builder(Component.literal(font.plainSubstrByWidth(label, 110)),
                    bt -> { choose(idx); build(); })
                    .bounds(listX, top + 20 + (i - scroll) * 22, 118, 20).build();
            b.setTooltip(Tooltip.create(Component.literal(e.getString("name") + "\n" + where(e)
                    + "\n" + String.format("%.0f / %.0f health", e.getFloat("health"),
                            e.getFloat("maxHealth")) + "\n" + e.getString("status"))));
            // The selected row is disabled, so clicking it cannot reopen the same panel.
            b.active = (i != selected);
            addRenderableWidget(b);
        }
        if (scroll + rows < entries.size())
            addRenderableWidget(Button.builder(Component.literal("v"),
                    b -> { scroll++; build(); }).bounds(listX, top + 20 + rows * 22, 118, 14).build());

        // With no entries there is no panel, so no tabs, Skills button or panel widgets are added.
        if (panel == null) return;

        // The tab strip down the book's right edge.
        int tabX = left + BOOK_PX - 46;
        int tabY = top + 34;
        for (ConstructPanel.Page p : ConstructPanel.Page.values()) {
            Button tab = Button.builder(
                    Component.literal((p == page ? "\u00BB " : "") + p.label),
                    b -> { page = p; lastPage = p.ordinal(); panel.page = p; build(); })
                    .bounds(tabX, tabY + p.ordinal() * 21, 64, 18).build();
            tab.active = (p != page);
            addRenderableWidget(tab);
        }
        // The skills button sits under the tabs.
        addRenderableWidget(Button.builder(Component.literal("Skills"),
                b -> panel.openSkills()).bounds(tabX,
                tabY + ConstructPanel.Page.values().length * 21, 64, 18).build());
        panel.build(left + 56, top + 58, 168);
    }

    /** Where an entry's construct is: its position and dimension. */
    private static String where(CompoundTag e) {
        BlockPos pos = BlockPos.of(e.getLong("pos"));
        String dim = e.getString("dim");
        // Drops the default namespace and turns underscores into spaces, so "minecraft:the_nether"
        // reads "the nether".
        if (dim.startsWith("minecraft:")) dim = dim.substring("minecraft:".length());
        return "At " + pos.toShortString() + " (" + dim.replace('_', ' ') + ")";
    }

    // ---- ConstructPanel.Host ----

    @Override
    public <T extends AbstractWidget> T put(T widget) {
        // Widgets the panel adds here are cleared by the next build(), which rebuilds the panel
        // too, so they are never doubled.
        return addRenderableWidget(widget);
    }

    @Override
    public void rebuild() {
        build();
    }

    @Override
    public Font font() {
        return font;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        g.pose().pushPose();
        g.pose().translate(bookLeft(), bookTop(), 0);
        g.pose().scale(SCALE, SCALE, 1);
        g.blit(BOOK, 0, 0, 0.0F, 0.0F, 192, 192, 256, 256);
        g.pose().popPose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int left = bookLeft(), top = bookTop();
        if (panel == null) {
            String s = "You have raised no constructs.";
            // Centres the text on the right page, whose middle lies 140 pixels from the book's
            // left edge.
            g.drawString(font, s, left + 148 - font.width(s) / 2 - 8, top + 60, INK, false);
            return;
        }
        CompoundTag e = entries.get(selected);
        // Falls back to the entry's name while the panel's name is empty.
        String name = panel.name.isEmpty() ? e.getString("name") : panel.name;
        // The construct's name, underlined and centred on the page.
        g.drawString(font, Component.literal(name).withStyle(ChatFormatting.UNDERLINE),
                left + 148 - font.width(name) / 2 - 8, top + 22, INK, false);
        String at = where(e) + (e.getBoolean("pending") ? " - away" : "");
        g.drawString(font, font.plainSubstrByWidth(at, 170),
                left + 56, top + 34, 0x6E5A44, false);
        panel.render(g);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While an edit box has focus, every key except 256, GLFW's Escape, goes to the box and is
        // reported handled if the box can take input, so the screen's own key handling does not
        // react to typing.
        if (getFocused() instanceof EditBox box && box.isFocused() && keyCode != 256) {
            return box.keyPressed(keyCode, scanCode, modifiers) || box.canConsumeInput();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Opening the list does not pause a single-player game.
        return false;
    }
}
