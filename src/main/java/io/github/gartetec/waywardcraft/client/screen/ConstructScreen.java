/*
 * A container screen that shows a construct's book, with tabs switching between its inventory page
 * and the pages of a ConstructPanel. pageIndex 0 is the inventory; any higher value selects panel
 * page pageIndex - 1. build() clears and re-adds all widgets and tells the menu whether its slots
 * show. The pack grid pages through menu.packPage, by arrow buttons or the mouse wheel. The last
 * tab is static, shared by every instance.
 */
package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.waywardcraft.construct.ConstructMenu;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * A construct's book: a tab strip picks between its inventory page and the pages of its
 * control panel.
 */
public class ConstructScreen extends AbstractContainerScreen<ConstructMenu> implements ConstructPanel.Host {

    private static final ResourceLocation BOOK = ResourceLocation.withDefaultNamespace("textures/gui/book.png");
    private static final float SCALE = 1.55F;
    private static final int BOOK_PX = 297;
    private static final int INK = 0x3B2A1A;

    private static int lastPage = 0;

    private final ConstructPanel panel;
    private int pageIndex = lastPage; // 0 = inventory, 1+ = panel pages

    public ConstructScreen(ConstructMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = BOOK_PX;
        this.imageHeight = BOOK_PX;
        // One panel lives as long as the screen; init() opens it and builds the widgets, and
        // removed() closes it.
        this.panel = new ConstructPanel(this, menu.id, menu.orders, menu.status, title.getString());
    }

    @Override
    protected void init() {
        super.init();
        panel.opened();
        build();
    }

    @Override
    public void removed() {
        super.removed();
        panel.closed();
    }

    private void build() {
        clearWidgets();
        // Slots are shown only on the inventory page, so panel pages do not draw or take clicks on
        // them.
        menu.slotsShown = (pageIndex == 0);
        // The tab strip: the inventory first, the panel pages after it.
        int tabX = leftPos + BOOK_PX - 46;
        int tabY = topPos + 34;
        String[] names = new String[1 + ConstructPanel.Page.values().length];
        names[0] = "Inventory";
        for (ConstructPanel.Page p : ConstructPanel.Page.values()) names[p.ordinal() + 1] = p.label;
        // The skills button sits under the tabs.
        addRenderableWidget(Button.builder(Component.literal("Skills"), b -> panel.openSkills())
                .bounds(tabX, tabY + names.length * 21, 64, 18).build());
        for (int i = 0; i < names.length; i++) {
            final int idx = i;
            Button tab = Button.builder(
                    Component.literal((i == pageIndex ? "\u00BB " : "") + names[i]),
                    b -> { pageIndex = idx; lastPage = idx; build(); })
                    .bounds(tabX, tabY + i * 21, 64, 18).build();
            tab.active = (i != pageIndex);
            addRenderableWidget(tab);
        }

        if (pageIndex == 0 && menu.packPages() > 1) {
            // The arrows sit 13 pixels above the pack grid, whose top-left is at (58, 84) and
            // width 162; the two 14-wide buttons end at x 220, the grid's right edge.
            int bx = leftPos + 58 + 162 - 30, by = topPos + 84 - 13;
            addRenderableWidget(Button.builder(Component.literal("<"), b -> turnPack(-1))
                    .bounds(bx, by, 14, 11).build());
            addRenderableWidget(Button.builder(Component.literal(">"), b -> turnPack(1))
                    .bounds(bx + 16, by, 14, 11).build());
        }
        if (pageIndex > 0) {
            // Tab i maps to panel page i - 1, since tab 0 is the inventory.
            panel.page = ConstructPanel.Page.values()[pageIndex - 1];
            panel.build(leftPos + 56, topPos + 44, 168);
        }
    }

    /** Turn the pack's pages - from the arrows, or the wheel over them. */
    private void turnPack(int by) {
        int pages = menu.packPages();
        // floorMod wraps both ways: from page 0 going back with 3 pages gives page 2.
        menu.packPage = Math.floorMod(menu.packPage + by, pages);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int px = leftPos + 58, py = topPos + 84; // the pack grid's top-left
        if (pageIndex == 0 && menu.packPages() > 1
                && mouseX >= px && mouseX < px + 162 && mouseY >= py && mouseY < py + 54) {
            turnPack(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ---- ConstructPanel.Host ----

    @Override
    public <T extends AbstractWidget> T put(T widget) {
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
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.pose().pushPose();
        g.pose().translate(leftPos, topPos, 0);
        g.pose().scale(SCALE, SCALE, 1);
        g.blit(BOOK, 0, 0, 0.0F, 0.0F, 192, 192, 256, 256);
        g.pose().popPose();

        if (pageIndex != 0) return;
        // A sunken background behind every active slot.
        for (Slot s : menu.slots) {
            // Inactive slots get no backdrop, which matters when the pack has more slots than the
            // page shows.
            if (!s.isActive()) continue;
            int x = leftPos + s.x - 1, y = topPos + s.y - 1;
            // Three overlapping fills make a bevelled 18-pixel square: the first edge shows on the
            // top and left, the second on the bottom and right, the third fills the inside.
            g.fill(x, y, x + 18, y + 18, 0xFF373737);
            g.fill(x + 1, y + 1, x + 18, y + 18, 0xFFFFFFFF);
            g.fill(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to the book's top-left, and nothing is drawn on panel
        // pages.
        if (pageIndex != 0) return;
        // The inventory page's title, health and section labels.
        String head = title.getString();
        g.drawString(font, Component.literal(head).withStyle(ChatFormatting.BOLD),
                148 - font.width(head) / 2 - 8, 26, INK, false);
        ConstructEntity c = menu.construct();
        // When the menu has no construct, the health line is left out.
        if (c != null) {
            String hp = String.format("%.0f / %.0f health", c.getHealth(), c.getMaxHealth());
            g.drawString(font, hp, 148 - font.width(hp) / 2 - 8, 38, 0x6E5A44, false);
        }
        g.drawString(font, "Worn and held", 58, 44, INK, false);
        // Shows the page counter 1-based, for example "Its pack (2/3)", only when there is more
        // than one page.
        g.drawString(font, menu.packPages() > 1 ? "Its pack (" + (menu.packPage + 1) + "/"
                + menu.packPages() + ")" : "Its pack", 58, 74, INK, false);
        g.drawString(font, "Yours", 58, 140, INK, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The panel draws after the widgets and before the tooltip, so tooltips stay on top.
        if (pageIndex > 0) panel.render(g);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // As on the list screen, a focused edit box gets every key but Escape, and the container's
        // key handling, such as closing on the inventory key, does not react to typing.
        if (getFocused() instanceof EditBox box && box.isFocused() && keyCode != 256) {
            return box.keyPressed(keyCode, scanCode, modifiers) || box.canConsumeInput();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
