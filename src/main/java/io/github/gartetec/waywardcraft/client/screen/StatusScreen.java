package io.github.gartetec.waywardcraft.client.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The player status screen, shown as an open book.
 *
 * <p>The book carries four pages: your species, your magic, the features your race works
 * differently, and the abilities you can call on. Pages are switched from tabs down the
 * right-hand page.
 */
public class StatusScreen extends Screen {

    /** The open-book background. */
    private static final ResourceLocation BOOK =
            ResourceLocation.withDefaultNamespace("textures/gui/book.png");
    /** The texture is 256 px, but only the top-left 192x192 of it is the book. */
    private static final float BOOK_SCALE = 1.55F;
    /**
     * 192 × 1.55 = 297.6, truncated to 297 px on screen.
     */
    private static final int BOOK_PX = (int) (192 * BOOK_SCALE);
    private static final int TAB_WIDTH = 64;
    private static final int TAB_HEIGHT = 18;

    /**
     * These page objects are static, so one set is shared by every StatusScreen and keeps its
     * state between openings. The order must match TAB_LABELS.
     */
    private static final StatusPage[] PAGES = {
        new SpeciesPage(),
        new MagicPage(),
        new SpecialPage(),
        new AbilitiesPage(),
    };
    private static final String[] TAB_LABELS = {"Species", "Magic", "Special", "Abilities"};

    /**
     * Each new screen opens on the Species page.
     */
    private int pageIndex = 0;

    public StatusScreen() {
        super(Component.literal("Journal"));
    }

    @Override
    protected void init() {
        // Runs on open and on every resize, so the whole layout is recomputed from the current
        // size.
        rebuildPage();
    }

    private int bookLeft() {
        return (this.width - BOOK_PX) / 2;
    }

    private int bookTop() {
        // Clamped at 0 so a short window never pushes the book above the top edge.
        return Math.max(0, (this.height - BOOK_PX) / 2 - 4);
    }

    private void rebuildPage() {
        // Removes the previous page's widgets along with the tabs before both are added again.
        clearWidgets();
        // The tabs hang off the right-hand page edge the way a bookmark would.
        int tabX = bookLeft() + BOOK_PX - TAB_WIDTH / 2 - 14;
        int tabY = bookTop() + 34;
        for (int i = 0; i < PAGES.length; i++) {
            final int idx = i;
            Button tab = Button.builder(
                            Component.literal((i == pageIndex ? "» " : "") + TAB_LABELS[i]),
                            b -> switchPage(idx))
                    .bounds(tabX, tabY + i * (TAB_HEIGHT + 3), TAB_WIDTH, TAB_HEIGHT)
                    .build();
            // The current tab is disabled and marked with », so it cannot trigger a pointless
            // rebuild.
            tab.active = i != pageIndex;
            addRenderableWidget(tab);
        }
        PAGES[pageIndex].init(this);
    }

    private void switchPage(int index) {
        pageIndex = index;
        rebuildPage();
    }

    /** Rebuilds the current page. Pages call this when their contents change under them. */
    public void refresh() {
        rebuildPage();
    }

    /** The page currently showing. */
    public StatusPage getPage() {
        return PAGES[pageIndex];
    }

    /** The font the screen draws with, for {@link StatusPage} implementations that draw text. */
    public Font getFont() {
        return this.font;
    }

    /** Adds a widget to whatever page is showing. */
    public <T extends AbstractWidget> T add(T widget) {
        return addRenderableWidget(widget);
    }

    @Override
    public void renderBackground(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(gui, mouseX, mouseY, partialTick);
        gui.pose().pushPose();
        gui.pose().translate(bookLeft(), bookTop(), 0);
        gui.pose().scale(BOOK_SCALE, BOOK_SCALE, 1.0F);
        // Draws only the 192x192 book region of the 256x256 texture, scaled by the pose above.
        gui.blit(BOOK, 0, 0, 0, 0, 192, 192, 256, 256);
        gui.pose().popPose();
        String title = TAB_LABELS[pageIndex];
        gui.drawString(font, Component.literal(title).withStyle(ChatFormatting.BOLD),
                width / 2 - font.width(title) / 2, bookTop() + 15, 0x3B2A1A, false);
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        super.render(gui, mouseX, mouseY, partialTick);
        // Page text is drawn after super.render, so it sits on top of the widgets.
        PAGES[pageIndex].render(gui, this, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
