/*
 * Shows a storage network's contents and a relay's settings, all read from the CompoundTag held in
 * StorageScreens.relayView (keys items, filter, sides, allowed, owner, used, slots, stack).
 * refresh parses that tag into cells and the filter list, reshow narrows and sorts cells into
 * shown, which the grid indexes by scroll row, and buildWidgets rebuilds the text boxes and
 * buttons only when the panel's data has changed. Clicks on the grid, the cube net of faces, the
 * filter chips and the access buttons become named actions sent to the server in a
 * C2SStoragePayload; the screen never changes network contents itself. The search text and sort
 * mode are static, so they are shared by every instance and survive closing the screen.
 */
package io.github.gartetec.waywardcraft.client.storage;

import io.github.gartetec.waywardcraft.network.C2SStoragePayload;
import io.github.gartetec.waywardcraft.storage.RelayMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** The relay's screen: the network's contents on the left, and on a panel to
 *  the right the relay's sides, its output filter and who may open it. */
public class RelayScreen extends AbstractContainerScreen<RelayMenu> {

    /**
     * The item grid is 9 columns by 5 rows of 18px cells, its top-left at (8, 40) inside the main
     * frame.
     */
    private static final int COLS = 9;
    private static final int ROWS = 5;
    private static final int GRID_X = 8;
    private static final int GRID_Y = 40;

    /** The side panel, drawn to the right of the main frame. */
    private static final int PANEL_W = 134;
    /**
     * The whole composite is imageWidth + PANEL_GAP + PANEL_W = 194 + 4 + 134 = 332px wide, which
     * init centres on screen.
     */
    private static final int PANEL_GAP = 4;

    /**
     * Frame-relative y of the capacity bar; the player-inventory label sits 13px below it, at 147.
     */
    private static final int BAR_Y = 134;
    /**
     * Each face of the side net is an 18px square with 2px between faces; at most CHIPS filter
     * entries are drawn as clickable chips.
     */
    private static final int FACE = 18;
    private static final int FACE_GAP = 2;
    private static final int CHIPS = 5;

    // Colours live in ints, the form GuiGraphics takes them in.
    private static final int BG = 0xff1B1226;
    private static final int BG2 = 0xff2A1C3D;
    private static final int EDGE = 0xff0C0712;
    private static final int INK = 0xffE8DAFF;
    private static final int DIM = 0xff9C88B8;
    private static final int CELL = 0xff3A2954;
    private static final int CELL_HI = 0xff57407A;
    /**
     * Face-mode colours, used both for the net and for the legend swatches under it.
     */
    private static final int IN = 0xff3C9CFF;
    private static final int OUT = 0xffFF9A28;
    private static final int NONE = 0xff4A4058;

    /**
     * kind is the stack drawn in the cell and sent back on a take; name is the lower-cased hover
     * name and id the registry key, the two strings the search matches against.
     */
    private record Cell(ItemStack kind, long count, String name, String id) {}

    /** Outlives the screen, so the search is still there when a relay is
     *  opened again. */
    private static String search = "";
    /** One sort setting shared by every relay. */
    private static boolean sortByCount;

    /**
     * cells holds every parsed entry; shown is the searched and sorted subset that the grid, hit
     * tests and tooltips index into; filter is a local copy of the output filter that is edited
     * here and then sent whole.
     */
    private final List<Cell> cells = new ArrayList<>();
    private final List<Cell> shown = new ArrayList<>();
    private final List<String> filter = new ArrayList<>();

    /**
     * First visible grid row, counted in rows, not pixels; kept within 0..maxScroll().
     */
    private int scroll;
    /**
     * Set by a press on the scrollbar and cleared on any mouse release, so a drag keeps scrolling
     * even after the cursor leaves the bar.
     */
    private boolean dragging;

    private EditBox searchBox;
    /**
     * The panel boxes are destroyed on each rebuild, so their text is mirrored here and restored
     * into the new boxes.
     */
    private String filterText = "";
    private String allowText = "";
    /**
     * String form of the panel data the widgets were last built from; refresh rebuilds only when
     * it differs.
     */
    private String panelKey = "";

    /**
     * The frame is 194 by 240; the side panel is drawn outside these bounds.
     */
    public RelayScreen(RelayMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 194;
        this.imageHeight = 240;
        // Resetting the shared view also means data left over from a previously opened relay is
        // never shown here; until data arrives every lookup reads the CompoundTag defaults of
        // zero, false and empty lists.
        this.inventoryLabelY = BAR_Y + 13;
        // Replaced before it is used: this runs before the first packet lands.
        StorageScreens.relayView = new CompoundTag();
    }

    @Override
    protected void init() {
        super.init();
        // Center the whole composite, or the panel hangs off-screen to the right.
        this.leftPos = (this.width - this.imageWidth - PANEL_W - PANEL_GAP) / 2;
        // Clearing the key makes the refresh below always rebuild the widgets against the new
        // leftPos and topPos, even when the data is unchanged.
        panelKey = "";
        refresh();
    }

    /**
     * Every read of server data goes through here, so it always sees whatever tag
     * StorageScreens.relayView holds at that moment.
     */
    private CompoundTag view() {
        return StorageScreens.relayView;
    }

    /**
     * Absolute left edge of the side panel; with leftPos 74 it is 74 + 194 + 4 = 272.
     */
    private int panelX() {
        return leftPos + imageWidth + PANEL_GAP;
    }

    // -- Loading -----------------------------------------------------------

    public void refresh() {
        cells.clear();
        // Parsing stacks needs the level's registry access, so with no level the grid is left
        // empty; entries that parse to an empty stack are skipped.
        Minecraft mc = Minecraft.getInstance();

        if (mc.level != null) {
            for (Tag t : view().getList("items", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                ItemStack s = ItemStack.parseOptional(mc.level.registryAccess(), c.getCompound("item"));
                if (s.isEmpty()) continue;
                // The name is lower-cased with Locale.ROOT so the search compares
                // case-insensitively and independently of the system locale.
                cells.add(new Cell(s, c.getLong("n"), s.getHoverName().getString().toLowerCase(java.util.Locale.ROOT),
                    BuiltInRegistries.ITEM.getKey(s.getItem()).toString()));
            }
        }

        // The filter is reloaded from the server's copy each refresh, so after a filter change the
        // list shown is the one the server stored.
        filter.clear();
        ListTag fl = view().getList("filter", Tag.TAG_STRING);
        for (int i = 0; i < fl.size(); i++) filter.add(fl.getString(i));

        // Runs before the widget check, so counts and the grid update on every refresh even when
        // the panel stays as it is.
        reshow();

        // Widgets chase the data: they are only worth rebuilding when the
        // things they stand for have actually changed.
        String key = view().getCompound("sides") + "|" + fl + "|" + view().getList("allowed", Tag.TAG_COMPOUND)
            + "|" + view().getBoolean("owner");
        // A change in item counts alone leaves the key equal, so the search box is not recreated
        // and keeps its focus and cursor while the network's contents change.
        if (!key.equals(panelKey)) {
            panelKey = key;
            buildWidgets();
        }
    }

    /** Apply the search locally: re-showing costs nothing, so the list turns
     *  as you type. */
    private void reshow() {
        // An empty or all-blank query shows every cell; otherwise a cell stays if the query is a
        // substring of its name or id, so "ore" also matches an id such as "minecraft:iron_ore".
        shown.clear();
        String q = search.trim().toLowerCase(java.util.Locale.ROOT);
        for (Cell c : cells){
            if (!q.isEmpty() && !c.name().contains(q) && !c.id().contains(q)) continue;
            shown.add(c);
        }
        // A name sort is for finding things; a count sort is for seeing what
        // you have the most of.
        if (sortByCount) shown.sort(Comparator.comparingLong(Cell::count).reversed().thenComparing(Cell::name));
        else shown.sort(Comparator.comparing(Cell::name));
        // Clamps scroll after the list shrinks: with 50 cells there are 6 rows and maxScroll is 1,
        // so a scroll of 3 left from a longer list drops to 1.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int maxScroll() {
        // Rounded-up row count minus the visible rows: 45 cells make 5 rows and give 0, 46 make 6
        // and give 1, and an empty list gives max(0, -5) = 0.
        return Math.max(0, (shown.size() + COLS - 1) / COLS - ROWS);
    }

    private void send(String action, CompoundTag data) {
        // Every server request goes through this one payload type, told apart only by its action
        // name and data tag.
        PacketDistributor.sendToServer(new C2SStoragePayload(action, data));
    }

    // -- Widgets -----------------------------------------------------------

    private int filterY() {
        // The filter section starts 112px below the frame top and the access section 54px below
        // that, at 166; drawing and hit tests both use these.
        return topPos + 112;
    }

    private int accessY() {
        return filterY() + 54;
    }

    private void buildWidgets() {
        // The box is about to be removed, so its current text is carried over; on the first build
        // there is no box yet and the static search is used.
        String keep = searchBox == null ? search : searchBox.getValue();
        // Removes every widget, so the search box and sort button are recreated here along with
        // the panel's.
        clearWidgets();
        Font f = font;

        // The search box, above the grid.
        searchBox = addRenderableWidget(new EditBox(f, leftPos + GRID_X + 1, topPos + 23, 116, 12,
            Component.literal("Search")));
        searchBox.setMaxLength(40);
        searchBox.setBordered(true);
        searchBox.setHint(Component.literal("Search...").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        searchBox.setValue(keep);
        // setValue ran before this responder was attached, so restoring the text does not trigger
        // a reshow; later edits update the static search and re-filter at once.
        searchBox.setResponder(s -> {
            search = s;
            reshow();
        });

        // Re-sortable in place: the button relabels itself to show the mode.
        addRenderableWidget(Button.builder(Component.literal(sortByCount ? "Most" : "A-Z"), b -> {
                // The mode is static, so the change carries over to every relay opened afterwards;
                // the button sits at leftPos + 130, its right edge flush with the grid's.
                sortByCount = !sortByCount;
                b.setMessage(Component.literal(sortByCount ? "Most" : "A-Z"));
                reshow();
            })
            .bounds(leftPos + GRID_X + COLS * 18 - 40, topPos + 22, 40, 14)
            .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                net.minecraft.network.chat.Component.literal("Sort by name, or by how many")))
            .build());

        // Panel widgets.
        int x = panelX() + 6;
        // The panel column is inset 6px on each side, 122px wide; the filter box takes 86px and
        // the two 16px buttons follow at x + 88 and x + 106.
        int w = PANEL_W - 12;

        // The box row sits 12px under the "OUTPUT SENDS" heading, at topPos + 124.
        int y = filterY() + 12;
        EditBox fbox = addRenderableWidget(new EditBox(f, x, y, w - 36, 14, Component.literal("Output filter")));
        fbox.setMaxLength(80);
        fbox.setValue(filterText);
        fbox.setHint(Component.literal("item or #tag").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        // The "+" button reads this mirrored text rather than the box, which is why it is kept in
        // step on every keystroke.
        fbox.setResponder(s -> filterText = s);
        addRenderableWidget(Button.builder(Component.literal("+"), b -> addFilter(filterText.trim()))
            .bounds(x + w - 34, y, 16, 14)
            .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Add it to what the output sides send"))).build());
        addRenderableWidget(Button.builder(Component.literal("H"), b -> {
                // A stack on the cursor wins; otherwise the player's main-hand item is used, and
                // nothing is added if both are empty.
                ItemStack held = !menu.getCarried().isEmpty() ? menu.getCarried()
                    : Minecraft.getInstance().player != null ? Minecraft.getInstance().player.getMainHandItem() : ItemStack.EMPTY;
                if (!held.isEmpty()) addFilter(BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
            })
            .bounds(x + w - 16, y, 16, 14)
            .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Add what you're holding"))).build());

        // The access list is the owner's alone, so it is only laid out there.
        if (!view().getBoolean("owner")) return;

        // This row sits at topPos + 178, under the access heading.
        int ay = accessY() + 12;
        EditBox abox = addRenderableWidget(new EditBox(f, x, ay, w - 18, 14, Component.literal("Player")));
        abox.setMaxLength(16);
        abox.setValue(allowText);
        abox.setHint(Component.literal("player name").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        abox.setResponder(s -> allowText = s);
        addRenderableWidget(Button.builder(Component.literal("+"), b -> {
                // A blank name sends nothing; the text is cleared before sending, so any later
                // rebuild recreates the box empty.
                if (allowText.isBlank()) return;
                CompoundTag t = new CompoundTag();
                t.putString("name", allowText.trim());
                allowText = "";
                send("allow", t);
            })
            .bounds(x + w - 16, ay, 16, 14)
            .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Let them open your relays"))).build());

        // One remove button per listed player, as many as fit on the panel.
        int ly = ay + 17;
        for (Tag t : view().getList("allowed", Tag.TAG_COMPOUND)) {
            // Rows start at topPos + 195 and step 13px; stopping before a row would pass topPos +
            // 236 leaves room for three buttons, the same three names renderLabels lists.
            if (ly + 12 > topPos + imageHeight - 4) break;
            CompoundTag c = (CompoundTag) t;
            CompoundTag data = new CompoundTag();
            // Each button keeps its own tag holding that player's UUID, so a click removes that
            // entry whatever the list looks like by then.
            data.putUUID("id", c.getUUID("id"));
            addRenderableWidget(Button.builder(Component.literal("x"), b -> send("disallow", data))
                .bounds(x + w - 12, ly, 12, 12)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                    Component.literal("No longer let " + c.getString("name") + " in")))
                .build());
            ly += 13;
        }
    }

    private void addFilter(String s) {
        // Blank input is ignored; text with no namespace and no leading "#" gets "minecraft:", so
        // "stone" becomes "minecraft:stone" while "#logs" and "mod:thing" pass unchanged.
        if (s.isEmpty()) return;
        String id = s.contains(":") || s.startsWith("#") ? s : "minecraft:" + s;
        // A duplicate entry, or one past the 27th, is dropped silently and filterText is left as
        // it was.
        if (filter.contains(id) || filter.size() >= 27) return;
        filter.add(id);
        // Only the mirror is cleared here; the box itself shows the empty text once the widgets
        // are rebuilt.
        filterText = "";
        sendFilter();
    }

    private void sendFilter() {
        // The whole list is sent, not a change, so the server receives the complete filter each
        // time.
        ListTag l = new ListTag();
        for (String f : filter) l.add(net.minecraft.nbt.StringTag.valueOf(f));
        CompoundTag t = new CompoundTag();
        t.put("filter", l);
        send("filter", t);
    }

    // -- Hit testing -------------------------------------------------------

    private int cellAt(double mx, double my) {
        double gx0 = leftPos + GRID_X;
        double gy0 = topPos + GRID_Y;
        // Points above or left of the grid must be rejected here, since the int cast rounds toward
        // zero and would put -0.5 in column 0.
        if (mx < gx0 || my < gy0) return -1;
        int gx = (int) ((mx - gx0) / 18.0);
        int gy = (int) ((my - gy0) / 18.0);
        if (gx >= COLS || gy >= ROWS) return -1;
        // Returns an index into shown, which can pass its end for an empty cell; callers check.
        // Example: 40px right and 20px down from the grid origin gives column 2, row 1, and with
        // scroll 3 the index is (3 + 1) * 9 + 2 = 38.
        return (scroll + gy) * COLS + gx;
    }

    /**
     * Index i here matches row i of FACE_AT, which places the faces as a cross: UP above NORTH,
     * WEST, NORTH, EAST and SOUTH in a row, DOWN below NORTH.
     */
    private static final Direction[] FACES = {
        Direction.UP, Direction.WEST, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.DOWN,
    };

    /** Column and row of each face in the unfolded cube net. Every click and
     *  tooltip works out a face's box from here. */
    private static final int[][] FACE_AT = {
        {1, 0}, {0, 1}, {1, 1}, {2, 1}, {3, 1}, {1, 2},
    };

    private int[] faceBox(int i) {
        // The net is 4 * 18 + 3 * 2 = 78px wide and centred in the panel at panelX + 28; WEST at
        // column 0, row 1 lands at (panelX + 28, topPos + 38).
        int netW = FACE * 4 + FACE_GAP * 3;
        int x0 = panelX() + (PANEL_W - netW) / 2;
        int y0 = topPos + 18;
        return new int[]{x0 + FACE_AT[i][0] * (FACE + FACE_GAP), y0 + FACE_AT[i][1] * (FACE + FACE_GAP)};
    }

    private int faceAt(double mx, double my) {
        for (int i = 0; i < FACES.length; i++) {
            int[] b = faceBox(i);
            // Bounds are half-open, so the 2px gaps between faces belong to no face.
            if (mx >= b[0] && mx < b[0] + FACE && my >= b[1] && my < b[1] + FACE) return i;
        }
        return -1;
    }

    private int filterChipAt(double mx, double my) {
        // Chips sit in a row at topPos + 142, 18 by 16 each and 20px apart; only the first CHIPS
        // entries can be hit, matching what renderLabels draws.
        int x = panelX() + 6;
        int y = filterY() + 30;
        for (int i = 0; i < Math.min(filter.size(), CHIPS); i++) {
            int cx = x + i * 20, cy = y;
            if (mx >= cx && mx < cx + 18 && my >= cy && my < cy + 16) return i;
        }
        return -1;
    }

    private boolean onScrollbar(double mx, double my) {
        // The bar runs 4px right of the grid, at leftPos + 174, 6px wide and as tall as the grid's
        // 90px.
        int sx = leftPos + GRID_X + COLS * 18 + 4;
        return mx >= sx && mx < sx + 6 && my >= topPos + GRID_Y && my < topPos + GRID_Y + ROWS * 18;
    }

    private void scrollTo(double my) {
        int max = maxScroll();
        if (max <= 0) return;
        // f is the click's fraction down the bar, clamped after rounding: with maxScroll 4, a
        // point 45px down gives 0.5 and scroll 2.
        double f = (my - (topPos + GRID_Y)) / (ROWS * 18);
        scroll = Math.max(0, Math.min(max, (int) Math.round(f * max)));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Checked in turn: grid, scrollbar, faces, filter chips, then the default handling; the
        // first match consumes the click.
        int cell = cellAt(mx, my);
        if (cell >= 0) {
            // Something in hand goes in, and that is by far the likeliest
            // intention when the cursor holds a stack -- so it beats any
            // modifier.
            if (!menu.getCarried().isEmpty()) {
                CompoundTag t = new CompoundTag();
                // Right button (1) asks to put in a single item; any other button puts the stack.
                t.putBoolean("one", button == 1);
                send("put", t);
            } else if (cell < shown.size()) {
                CompoundTag t = new CompoundTag();
                // The kind is saved with the level's registries and sent back so the server can
                // tell which stack to hand out; shift and right-button halving ride along as
                // flags.
                t.put("item", shown.get(cell).kind().save(Minecraft.getInstance().level.registryAccess()));
                t.putBoolean("shift", net.minecraft.client.gui.screens.Screen.hasShiftDown());
                t.putBoolean("half", button == 1);
                send("take", t);
            }
            // Returned even for an empty cell with nothing carried, so a grid click never falls
            // through to the default slot handling.
            return true;
        }

        if (onScrollbar(mx, my)) {
            dragging = true;
            scrollTo(my);
            return true;
        }

        int face = faceAt(mx, my);
        if (face >= 0) {
            // The mode is read back, not assumed: the server has the last word
            // on what a face does, and the data it sends already says.
            CompoundTag data = new CompoundTag();
            // The face is named by its direction, e.g. "up"; the server decides the next mode.
            data.putString("dir", FACES[face].getName());
            send("side", data);
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2F));
            return true;
        }

        int chip = filterChipAt(mx, my);
        if (chip >= 0) {
            // chip is an int, so this removes by position, and chip positions match list positions
            // because chips are drawn from the start of the list.
            filter.remove(chip);
            sendFilter();
            return true;
        }

        return super.mouseClicked(mx, my, button);
    }

    @Override
    protected boolean hasClickedOutside(double mx, double my, int left, int top, int button) {
        // The side panel, and the gap before it, count as part of the window.
        boolean onPanel = mx >= left + imageWidth && mx < left + imageWidth + PANEL_GAP + PANEL_W
            && my >= top && my < top + imageHeight;
        return !onPanel && super.hasClickedOutside(mx, my, left, top, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Once a drag starts on the bar it follows the cursor's y wherever it goes until release.
        if (dragging) {
            scrollTo(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Cleared on every release, not only over the bar, so dragging cannot stay stuck on.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The wheel area is the frame's full width across the grid's rows; each notch moves one
        // row, wheel up lowering scroll.
        if (mx >= leftPos && mx < leftPos + imageWidth && my >= topPos + GRID_Y && my < topPos + GRID_Y + ROWS * 18) {
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(sy)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A focused box gets the keys (all but Escape), so typing in it does
        // not trigger the inventory's key bindings.
        if (getFocused() instanceof EditBox box && box.isFocused() && keyCode != 256) {
            // Reporting canConsumeInput as handled means keys the box ignores are still held back
            // from the screen while it is focused.
            return box.keyPressed(keyCode, scanCode, modifiers) || box.canConsumeInput();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // -- Drawing -----------------------------------------------------------

    /** A framed box whose edge brightens and dims with the glow. */
    private void frame(GuiGraphics g, int x0, int y0, int x1, int y1, float glow) {
        // glow from 0 to 1 maps the edge alpha from 0x6e to 0xc8; the edge is a 1px ring outside
        // the box, then a dark ring, then the gradient.
        int a = (int) (0x6e + 0x5a * glow);
        int edge = (a << 24) | 0x9a5cff;
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, edge);
        g.fill(x0, y0, x1, y1, EDGE);
        g.fillGradient(x0 + 1, y0 + 1, x1 - 1, y1 - 1, BG2, BG);
    }

    /** A few twinkling stars drifting slowly across a strip. */
    private void stars(GuiGraphics g, int x0, int y0, int w, int h, long seed) {
        // Each star's base position comes only from the seed and its index, so stars keep their
        // place from frame to frame; only the time-based drift and twinkle move.
        long t = Util.getMillis();
        for (int i = 0; i < 26; i++) {
            long r = seed * 31 + i * -7046029254386353131L;
            int sx = Math.floorMod(r, w);
            int sy = Math.floorMod(r >>> 17, h);
            // The drift divisor differs by i % 5, so stars move at different speeds, star 0 one
            // pixel every 60ms, and wrap at the strip's width.
            int drift = (int) ((t / (60 + (i % 5) * 25)) % w);
            int px = x0 + (sx + drift) % w;
            float tw = 0.5f + 0.5f * (float) Math.sin(t / (300.0 + i * 37) + i);
            // tw runs 0 to 1, giving alpha 60 to 220.
            int alpha = (int) (60 + 160 * tw);
            int col = i % 3 == 0 ? 0x7fe7ff : i % 3 == 1 ? 0xc79bff : 0xffffff;
            g.fill(px, y0 + sy, px + 1, y0 + sy + 1, (alpha << 24) | col);
        }
    }

    /**
     * A dark 18px border round a 16px gradient; hot switches to brighter colours.
     */
    private static void slot(GuiGraphics g, int x, int y, boolean hot) {
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xff0e0918);
        g.fillGradient(x, y, x + 16, y + 16, hot ? CELL_HI : CELL, hot ? 0xff6E52A0 : 0xff2c1f42);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // One full glow cycle takes 2π * 700 ms, about 4.4 seconds.
        float glow = 0.5f + 0.5f * (float) Math.sin(Util.getMillis() / 700.0);

        // The network's frame and its title strip.
        frame(g, leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, glow);
        g.fillGradient(leftPos + 2, topPos + 2, leftPos + imageWidth - 2, topPos + 19, 0xff0B0614, 0xff22163A);
        stars(g, leftPos + 2, topPos + 2, imageWidth - 4, 17, 7);
        g.fill(leftPos + 2, topPos + 19, leftPos + imageWidth - 2, topPos + 20, 0x809a5cff);

        int hovered = cellAt(mouseX, mouseY);
        for (int r = 0; r < ROWS; r++) {
            for (int col = 0; col < COLS; col++) {
                int i = (scroll + r) * COLS + col;
                // Only a cell that holds an entry is highlighted under the cursor.
                slot(g, leftPos + GRID_X + col * 18, topPos + GRID_Y + r * 18, i == hovered && i < shown.size());
            }
        }

        int sx = leftPos + GRID_X + COLS * 18 + 4;
        int barTop = topPos + GRID_Y, barH = ROWS * 18;
        g.fill(sx, barTop, sx + 6, barTop + barH, 0xff0e0918);
        int max = maxScroll();
        // The knob shrinks with the hidden rows but never below 10px: with maxScroll 5 it is 90 *
        // 5 / 10 = 45px and moves over the remaining 45px as scroll goes 0 to 5.
        int knob = max > 0 ? Math.max(10, barH * ROWS / (ROWS + max)) : barH;
        int ky = max > 0 ? barTop + (barH - knob) * scroll / max : barTop;
        g.fillGradient(sx + 1, ky, sx + 5, ky + knob, 0xffc79bff, 0xff7a4cc4);

        // The bar: how many of the network's kinds are in use, turning amber
        // and then red as it fills.
        int used = view().getInt("used");
        // At least 1, so an absent "slots" value cannot divide by zero.
        int slots = Math.max(1, view().getInt("slots"));
        int bx0 = leftPos + GRID_X, bx1 = leftPos + GRID_X + COLS * 18 + 10, by = topPos + BAR_Y;
        g.fill(bx0 - 1, by - 1, bx1 + 1, by + 11, 0xff0e0918);
        g.fill(bx0, by, bx1, by + 10, 0xff241838);
        // The fill is capped at the bar's 172px width; above 90% full it turns red and above 70%
        // amber, so 80 of 100 slots draws amber.
        int fillTo = bx0 + (int) ((bx1 - bx0) * Math.min(1.0, used / (double) slots));
        float full = (float) used / slots;
        int top = full > 0.9f ? 0xffFF6A6A : full > 0.7f ? 0xffffc04a : 0xff7fe7ff;
        int bottom = full > 0.9f ? 0xffb02a2a : full > 0.7f ? 0xffb07a10 : 0xff3a7ac8;
        if (fillTo > bx0) g.fillGradient(bx0, by, fillTo, by + 10, top, bottom);

        // The menu's own slots.
        for (Slot s : menu.slots) {
            // Slot positions are frame-relative, so leftPos and topPos are added.
            slot(g, leftPos + s.x, topPos + s.y, false);
        }

        // The panel.
        int px = panelX();
        frame(g, px, topPos, px + PANEL_W, topPos + imageHeight, glow);
        stars(g, px + 2, topPos + 2, PANEL_W - 4, 10, 13);

        // The unfolded net of faces, each coloured by its mode.
        int hotFace = faceAt(mouseX, mouseY);
        CompoundTag sides = view().getCompound("sides");
        for (int i = 0; i < FACES.length; i++) {
            int[] b = faceBox(i);
            String mode = sides.getString(FACES[i].getName());
            // Any mode other than "input" or "output", including a missing one, draws as off.
            int col = mode.equals("input") ? IN : mode.equals("output") ? OUT : NONE;
            g.fill(b[0] - 1, b[1] - 1, b[0] + FACE + 1, b[1] + FACE + 1, i == hotFace ? 0xffffffff : 0xff0e0918);
            g.fillGradient(b[0], b[1], b[0] + FACE, b[1] + FACE, col, darker(col));
        }
    }

    private static int darker(int argb) {
        // Each colour channel is scaled to 3/5 and alpha is forced opaque; IN 0x3C9CFF becomes
        // 0x245D99.
        int r = ((argb >> 16) & 0xff) * 3 / 5;
        int gr = ((argb >> 8) & 0xff) * 3 / 5;
        int b = (argb & 0xff) * 3 / 5;
        return 0xff000000 | (r << 16) | (gr << 8) | b;
    }

    /** Width is precious at 134px, so a long text is cut rather than allowed
     *  to run off the panel edge. */
    private String fit(String s, int w) {
        if (font.width(s) <= w) return s;
        // Leaves room for the "..." so the result still fits within w; w below the ellipsis width
        // cuts to nothing but the dots.
        return font.plainSubstrByWidth(s, Math.max(0, w - font.width("...")) ) + "...";
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // The network.
        g.drawString(font, fit(title.getString(), imageWidth - 16), 8, 7, INK, true);
        int used = view().getInt("used");
        int slots = view().getInt("slots");
        String fill = used + " / " + slots + " kinds  |  " + StorageScreens.shortCount(view().getLong("stack")) + " each";
        int barW = COLS * 18 + 10;
        // Centred over the 172px bar; the offset uses the fitted width limit so a cut text starts
        // at the bar's left.
        g.drawString(font, fit(fill, barW - 4), 8 + (barW - Math.min(barW - 4, font.width(fill))) / 2, BAR_Y + 1, 0xFFFFFFFF, true);
        g.drawString(font, playerInventoryTitle, 8, inventoryLabelY, DIM, false);

        // The panel -- every heading fitted to its column.
        int px = imageWidth + PANEL_GAP + 6;
        int col = PANEL_W - 12;
        g.drawString(font, "SIDES", px, 6, INK, false);
        String legend = "click a face";
        g.drawString(font, legend, imageWidth + PANEL_GAP + PANEL_W - 6 - font.width(legend), 6, DIM, false);

        for (int i = 0; i < FACES.length; i++) {
            int[] b = faceBox(i);
            // faceBox gives absolute positions, so leftPos and topPos are subtracted; the letter
            // is the first of the direction name, e.g. "N".
            String letter = FACES[i].getName().substring(0, 1).toUpperCase(java.util.Locale.ROOT);
            g.drawString(font, letter, b[0] - leftPos + (FACE - font.width(letter)) / 2 + 1, b[1] - topPos + 5, 0xffffffff, true);
        }
        // The legend sits at y 82, just under the net, which ends at 76.
        int ky = BAR_Y - 52;
        g.fill(px, ky + 1, px + 6, ky + 7, IN);
        g.drawString(font, "input", px + 9, ky, DIM, false);
        int ox = px + 9 + font.width("input") + 10;
        g.fill(ox, ky + 1, ox + 6, ky + 7, OUT);
        g.drawString(font, "output", ox + 9, ky, DIM, false);
        int nx = ox + 9 + font.width("output") + 10;
        g.fill(nx, ky + 1, nx + 6, ky + 7, NONE);
        g.drawString(font, "off", nx + 9, ky, DIM, false);

        int fy = filterY() - topPos;
        // The output filter, shown as item chips; tags get a "#".
        g.drawString(font, "OUTPUT SENDS", px, fy, INK, false);
        // 142, the same row filterChipAt tests.
        int cy0 = fy + 18 + 12;
        if (filter.isEmpty()) {
            g.drawString(font, fit("anything (no filter)", col), px, cy0 + 4, DIM, false);
        }
        for (int i = 0; i < Math.min(filter.size(), CHIPS); i++) {
            int cx = px + i * 20, cy = cy0;
            g.fill(cx, cy, cx + 18, cy + 16, 0xff2c1f42);
            String f = filter.get(i);
            ItemStack icon = iconOf(f);
            if (!icon.isEmpty()) {
                g.renderItem(icon, cx + 1, cy);
            } else {
                g.drawString(font, "#", cx + 6, cy + 4, OUT, false);
            }
        }
        if (filter.size() > CHIPS) {
            // Entries past the fifth are counted, not drawn: eight entries show "+3".
            g.drawString(font, "+" + (filter.size() - CHIPS), px + CHIPS * 20 + 2, cy0 + 4, DIM, false);
        }

        // The access list is shown only to the owner; a guest gets one line.
        if (!view().getBoolean("owner")) {
            // A guest sees one line here, and buildWidgets created no access widgets for them.
            int ay = accessY() - topPos;
            g.drawString(font, fit("Opened by its owner's leave.", col), px, ay, DIM, false);
            return;
        }
        int ay = accessY() - topPos;
        g.drawString(font, "WHO ELSE MAY OPEN IT", px, ay, INK, false);
        int ly = ay + 17 + 12;
        ListTag allowed = view().getList("allowed", Tag.TAG_COMPOUND);
        if (allowed.isEmpty()) {
            g.drawString(font, fit("only you", col), px, ly + 2, DIM, false);
        }
        for (Tag t : allowed) {
            // Same cut-off as the remove buttons, so each listed name lines up with its "x"
            // button; names are fitted 18px narrower to leave it room.
            if (topPos + ly + 12 > topPos + imageHeight - 4) break;
            g.drawString(font, fit(((CompoundTag) t).getString("name"), col - 18), px, ly + 2, INK, false);
            ly += 13;
        }
    }

    private static ItemStack iconOf(String id) {
        // Tags, unparsable ids and ids not in the item registry all give an empty stack, which the
        // chip draws as "#".
        if (id.startsWith("#")) return ItemStack.EMPTY;
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(id);
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) return ItemStack.EMPTY;
        return new ItemStack(BuiltInRegistries.ITEM.get(rl));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, widgets, slots and labels first; grid items and
        // counts come after so they sit above all of it.
        super.render(g, mouseX, mouseY, partialTick);

        // The numbers last, on top of everything.
        for (int r = 0; r < ROWS; r++) {
            for (int col = 0; col < COLS; col++) {
                int i = (scroll + r) * COLS + col;
                // Breaks only the current row, but every later row also starts past the end, so
                // nothing more is drawn.
                if (i >= shown.size()) break;
                Cell c = shown.get(i);
                int x = leftPos + GRID_X + col * 18;
                int y = topPos + GRID_Y + r * 18;
                g.renderItem(c.kind(), x, y);
                // Smaller text keeps the count inside the cell at any width:
                // "999.9k" does not fit in two full-size digits.
                String n = StorageScreens.shortCount(c.count());
                g.pose().pushPose();
                // Raising z by 200 keeps the count above the item just rendered; the half scale
                // doubles the coordinate space, so at cell (100, 50) the text is right-aligned at
                // 232 in scaled units, 116 on screen.
                g.pose().translate(0, 0, 200);
                g.pose().scale(0.5f, 0.5f, 1f);
                g.drawString(font, n, (x + 16) * 2 - font.width(n), (y + 12) * 2, 0xFFFFFFFF, true);
                g.pose().popPose();
            }
        }
        if (shown.isEmpty()) {
            // Tells an empty network apart from a search that filters everything out.
            String s = cells.isEmpty() ? "The network is empty" : "Nothing matches";
            g.drawString(font, s, leftPos + GRID_X + (COLS * 18 - font.width(s)) / 2,
                topPos + GRID_Y + ROWS * 9 - 4, DIM, true);
        }

        int hovered = cellAt(mouseX, mouseY);
        int face = faceAt(mouseX, mouseY);
        int chip = filterChipAt(mouseX, mouseY);

        // Tooltip precedence: grid item (only with nothing carried), then face, then filter chip,
        // then the default slot tooltip.
        if (hovered >= 0 && hovered < shown.size() && menu.getCarried().isEmpty()) {
            Cell c = shown.get(hovered);
            List<Component> lines = new ArrayList<>(getTooltipFromContainerItem(c.kind()));
            // %,d groups digits, so 12345 shows as "12,345" in most locales.
            lines.add(Component.literal(String.format("%,d stored", c.count())).withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            lines.add(Component.literal("Click: a stack  |  Right: half").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            lines.add(Component.literal("Shift-click: into your inventory").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            g.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
        } else if (face >= 0) {
            String mode = view().getCompound("sides").getString(FACES[face].getName());
            // Reads the same "sides" entry that colours the face, so the text always agrees with
            // the colour.
            String what = mode.equals("input") ? "Input: draws the container there empty"
                : mode.equals("output") ? "Output: fills the container there" : "Off";
            g.renderTooltip(font, List.of(
                Component.literal(cap(FACES[face].getName()) + " side").withStyle(net.minecraft.ChatFormatting.WHITE),
                Component.literal(what).withStyle(mode.equals("input") ? net.minecraft.ChatFormatting.AQUA
                    : mode.equals("output") ? net.minecraft.ChatFormatting.GOLD : net.minecraft.ChatFormatting.GRAY),
                Component.literal("Click to change").withStyle(net.minecraft.ChatFormatting.DARK_GRAY)
            ), Optional.empty(), mouseX, mouseY);
        } else if (chip >= 0) {
            g.renderTooltip(font, List.of(
                Component.literal(filter.get(chip)),
                Component.literal("Click to remove").withStyle(net.minecraft.ChatFormatting.DARK_GRAY)
            ), Optional.empty(), mouseX, mouseY);
        } else {
            renderTooltip(g, mouseX, mouseY);
        }
    }

    private static String cap(String s) {
        // Upper-cases the first character only, turning "north" into "North" for the face tooltip.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
