/*
 * Lays out a construct's command pages in one screen column, adding widgets through a Host and
 * queuing text captions that render draws each frame. build must run before render, since it sets
 * the column origin and width, resets the cursor cy, and lets one page method flow its rows
 * downward. Clicks edit the local ConstructOrders copy and send all of it with send, or send a
 * named one-off request with act. Server syncs arrive through updateOpen, which swaps in the new
 * data and asks the host to rebuild. Only panels registered between opened and closed receive
 * syncs.
 */
package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.waywardcraft.construct.ConstructOrders;
import io.github.gartetec.waywardcraft.construct.Program;
import io.github.gartetec.waywardcraft.network.C2SConstructActionPayload;
import io.github.gartetec.waywardcraft.network.C2SConstructOrdersPayload;
import io.github.gartetec.waywardcraft.network.C2SConstructSkillPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The shared body of the views that command a construct: one page of controls at a time,
 * laid out flowing down a single column, with every change sent straight to the server.
 */
public final class ConstructPanel {
    /**
     * Caption colours: INK for headings and entries, FADED for hints, status text and pager
     * readouts.
     */
    private static final int INK = 0x3B2A1A;
    private static final int FADED = 0x6E5A44;
    /**
     * Vertical step after a row of buttons or a field: the 18 pixel widget height plus a 2 pixel
     * gap.
     */
    private static final int ROW = 20;

    /** What the panel can show. */
    public enum Page {
        /**
         * build dispatches on the constant, and render draws its label as the page title.
         */
        ORDERS("Orders"), FRIENDS("Friends"), WORK("Work"), PLACES("Places"), LISTS("Lists"),
        PROGRAM("Program"), NEEDS("Needs");

        public final String label;

        Page(String label) {
            this.label = label;
        }
    }

    /** The few things the panel needs from whatever is mounting it. */
    public interface Host {
        <T extends AbstractWidget> T put(T widget);

        /**
         * The pagers and updateOpen call this after changing state, so the page is laid out again
         * from its new values.
         */
        void rebuild();

        Font font();
    }

    /** The open panels, so the server's sync can wake exactly the one that watches this construct. */
    private static final List<ConstructPanel> OPEN = new ArrayList<>();

    /**
     * updateOpen matches on id; the public fields below are replaced wholesale on every sync for
     * that construct.
     */
    public final UUID id;
    public ConstructOrders orders;
    public int xp;
    public String status;
    public String name;
    public Page page = Page.ORDERS;

    private final Host host;
    /** The column this frame draws in, and where the next widget goes down it. */
    private int x;
    /**
     * Where build started: render puts the title 13 pixels above it, and buildNeeds stops listing
     * 190 pixels below it.
     */
    private int top;
    private int w;
    private int cy;
    /**
     * Scroll positions of the pagers; they outlive rebuilds and are clamped to the last page on
     * each build, so a shrunken list never lands on a page past its end.
     */
    private int listPage;
    private int stepPage;
    private int filterPage;
    private int supplyPage;
    private int placePage;

    /** Text typed into the entry boxes, kept across rebuilds. */
    private String entryText = "";
    private String supplyText = "";
    /**
     * Starts as the name and then follows the rename box; updateOpen sets name but not this, so
     * text being typed survives a sync.
     */
    private String nameText;
    /** A name for a place being kept. */
    private String placeName = "";
    /** What it is short of, per the last worker sync; the Needs page. */
    private List<String> needs = new ArrayList<>();
    /** The places it keeps, each {name, size}; the Places page. */
    private List<String[]> places = new ArrayList<>();
    /** the captions of the current page, painted behind the widgets each frame */
    private final List<Line> lines = new ArrayList<>();

    /**
     * One caption at fixed screen coordinates, recorded during build and drawn by render.
     */
    private record Line(int x, int y, String text, int color) {
    }

    /**
     * The one synced tag supplies orders, xp, needs and places. Constructing does not register the
     * panel; opened must be called for syncs to reach it.
     */
    public ConstructPanel(Host host, UUID id, CompoundTag orders, String status, String name) {
        this.host = host;
        this.id = id;
        this.orders = ConstructOrders.load(orders);
        this.xp = orders.getInt("xp");
        this.status = status;
        this.name = name;
        this.nameText = name;
        readExtras(orders);
    }

    /** @param orders the same synced tag; the parts beside the orders: needs and places */
    private void readExtras(CompoundTag orders) {
        // Both lists are rebuilt from scratch on each sync; a missing key reads as an empty list,
        // so the Needs and Places pages then show their empty messages.
        needs = new ArrayList<>();
        ListTag n = orders.getList("needs", Tag.TAG_STRING);
        for (int i = 0; i < n.size(); i++) needs.add(n.getString(i));
        places = new ArrayList<>();
        for (Tag t : orders.getList("places", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            places.add(new String[]{c.getString("name"), c.getString("size")});
        }
    }

    /** Feeds the server's sync to whichever open views are watching this construct. */
    public static void updateOpen(UUID id, CompoundTag orders, String status, String name) {
        // Iterates over a copy so that OPEN may change while hosts rebuild; every open panel for
        // the id is refreshed, not just the first.
        for (ConstructPanel p : List.copyOf(OPEN)) if (p.id.equals(id)) {
            p.orders = ConstructOrders.load(orders);
            p.xp = orders.getInt("xp");
            p.readExtras(orders);
            p.status = status;
            p.name = name;
            p.host.rebuild();
        }
    }

    /** Call when the view opens: start listening for syncs. */
    public void opened() {
        // The contains check keeps one panel from being registered twice and rebuilt twice per
        // sync.
        if (!OPEN.contains(this)) OPEN.add(this);
    }

    /** Call when it closes: stop listening. */
    public void closed() {
        OPEN.remove(this);
    }

    private void send() {
        // Sends the whole saved orders rather than the changed field, so the server receives this
        // client's full copy on every edit.
        PacketDistributor.sendToServer(new C2SConstructOrdersPayload(id, orders.save()));
    }

    /**
     * Arguments are sometimes two values joined by "|", such as an area name and a place name or
     * index.
     */
    private void act(String action, String arg) {
        PacketDistributor.sendToServer(new C2SConstructActionPayload(id, action, arg));
        if (action.equals("mark"))
            Minecraft.getInstance().setScreen(null); // hand the mouse back so a click can mark
    }

    /** Asks the server to open this construct's skill tree, whichever view this is. */
    public void openSkills() {
        PacketDistributor.sendToServer(new C2SConstructSkillPayload(id, "", ""));
    }

    private Font font() {
        return host.font();
    }

    /**
     * A string wider than the limit is cut to the limit minus the width of "..." and then given
     * "...", so the result still fits; Math.max keeps very narrow widths from going negative.
     */
    private String fit(String s, int width) {
        if (font().width(s) <= width) return s;
        return font().plainSubstrByWidth(s, Math.max(0, width - font().width("...")))
                + "...";
    }

    /** Queues a one-line caption and moves down a row. */
    private void label(String s, int color) {
        lines.add(new Line(x, cy, fit(s, w), color));
        cy += 11;
    }

    /** A caption that wraps, at most {@code max} rows, only the last ellipsized. */
    private void wrap(String s, int color, int max) {
        // The font breaks the text into lines no wider than the column; each line's code points
        // are copied into a plain String, dropping style. With max 2 and four lines, only two are
        // drawn and the second ends in "...". Rows advance 10 pixels, one less than label.
        List<FormattedCharSequence> split =
                font().split(Component.literal(s), w);
        for (int i = 0; i < Math.min(max, split.size()); i++) {
            StringBuilder b = new StringBuilder();
            split.get(i).accept((idx, style, cp) -> {
                b.appendCodePoint(cp);
                return true;
            });
            String line = b.toString();
            if (i == max - 1 && split.size() > max) line = fit(line + "...", w);
            lines.add(new Line(x, cy, line, color));
            cy += 10;
        }
    }

    /**
     * Makes a button, bounded so it can never spill out of the column the panel drew for
     * it; the label is shortened to fit instead.
     */
    private Button button(String label, int bx, int by, int bw, Button.OnPress press) {
        // The label gets bw minus 8 pixels, leaving 4 on each side; every button is 18 pixels
        // tall.
        return host.put(Button.builder(Component.literal(fit(label, bw - 8)), press)
                .bounds(bx, by, bw, 18).build());
    }

    /** A full-width button that takes the next line down. */
    private Button full(String label, Button.OnPress press) {
        Button b = button(label, x, cy, w, press);
        cy += ROW;
        return b;
    }

    /** Two half-width buttons side by side, the next line below both. */
    private Button[] pair(String a, Button.OnPress pa, String b, Button.OnPress pb) {
        // With w = 101, h = 48: the left button is 48 wide at x, the right starts at x + 52 and is
        // 49 wide, so odd widths give the spare pixel to the right.
        int h = (w - 4) / 2;
        Button[] out = {button(a, x, cy, h, pa), button(b, x + h + 4, cy, w - h - 4, pb)};
        cy += ROW;
        return out;
    }

    /** A text box feeding each edit to {@code sink}, with its hint as a tooltip. */
    private EditBox field(String value, int bw, int max,
                          Consumer<String> sink, String hint) {
        // Does not move cy; callers step down themselves. The responder is attached after
        // setValue, so filling in the old text does not call sink.
        EditBox box = host.put(
                new EditBox(font(), x, cy, bw, 18, Component.literal(hint)));
        box.setMaxLength(max);
        box.setValue(value);
        box.setResponder(sink);
        box.setTooltip(Tooltip.create(Component.literal(hint)));
        return box;
    }

    private static Tooltip tip(String s) {
        return Tooltip.create(Component.literal(s));
    }

    /**
     * Builds the current page's widgets at {@code (x, y)} with width {@code w}, call
     * when mounted and on every tab change; the layout then flows from there.
     */
    public void build(int x, int y, int w) {
        // Only the cursor and captions are reset here; the host owns the widgets and must drop the
        // old ones before calling this.
        this.x = x;
        this.top = y;
        this.cy = y;
        this.w = w;
        lines.clear();
        switch (page) {
            case ORDERS -> buildOrders();
            case FRIENDS -> buildFriends();
            case WORK -> buildWork();
            case PLACES -> buildPlaces();
            case LISTS -> buildLists();
            case PROGRAM -> buildProgram();
            case NEEDS -> buildNeeds();
        }
    }

    /** Draws the captions behind the widgets, and the page's name over them, called each frame. */
    public void render(GuiGraphics g) {
        Font font = font();
        // The title is centred over the column by half its width.
        g.drawString(font, Component.literal(page.label).withStyle(ChatFormatting.BOLD),
                x + w / 2 - font.width(page.label) / 2, top - 13, INK, false);
        for (Line l : lines) g.drawString(font, l.text(), l.x(), l.y(), l.color(), false);
    }

    private void buildOrders() {
        // The box leaves 48 pixels on the right: 44 for the Rename button and a 4 pixel gap.
        // Rename sends nameText exactly as typed.
        field(nameText, w - 48, 40, s -> nameText = s, "Its name");
        button("Rename", x + w - 44, cy, 44, b -> act("rename", nameText));
        // A slightly deeper row than ROW, setting the status text apart from the name row.
        cy += ROW + 2;
        wrap(status.isEmpty() ? "Idle." : status, FADED, 2);
        cy += 2;
        // The click changes the mode and sends it but does not rebuild, so this label and tooltip
        // show the new mode only after the page is built again, such as after a sync.
        full("Mode: " + modeName(orders.mode), b -> {
            orders.mode = orders.mode.next();
            send();
        }).setTooltip(tip(modeHelp(orders.mode)));
        full("Stance: " + cap(orders.stance.name()), b -> {
            orders.stance = orders.stance.next();
            send();
        }).setTooltip(tip(stanceHelp(orders.stance)));
        pair("Guard here", b -> act("guard_here", ""), "Come here", b -> act("summon", ""));
        // The "mark" action also closes the screen in act, so the player can then click blocks in
        // the world.
        Button[] patrol = pair("Patrol pt here", b -> act("patrol_here", ""),
                "Mark patrol", b -> act("mark", "patrol"));
        patrol[1].setTooltip(tip("Right-click blocks for its patrol points;"
                + " crouch-click to finish."));
        // The count in the label is read when the page is built.
        pair("Clear patrol (" + orders.patrol.size() + ")", b -> {
            orders.patrol.clear();
            send();
        }, "Show areas", b -> act("show", ""));
        // Disabled when xp is zero or less.
        Button take = full("Take its XP (" + xp + ")", b -> act("take_xp", ""));
        take.active = xp > 0;
        take.setTooltip(tip("The experience it has picked up from its work and its kills."));
        full("Keep loaded: " + (orders.keepLoaded ? "on" : "off"), b -> {
            orders.keepLoaded = !orders.keepLoaded;
            send();
        }).setTooltip(tip("Keeps the chunks around it loaded so it works with no one near."
                + " No monsters spawn from it."));
    }

    /**
     * Expects a non-empty name: "PASSIVE" becomes "Passive".
     */
    private static String cap(String s) {
        return s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * STAY is shown as "Guard", the same word the Guard here button uses.
     */
    private static String modeName(ConstructOrders.Mode m) {
        return switch (m) {
            case FOLLOW -> "Follow";
            case STAY -> "Guard";
            case PATROL -> "Patrol";
            case WANDER -> "Wander";
            case WORK -> "Work";
        };
    }

    private static String modeHelp(ConstructOrders.Mode m) {
        return switch (m) {
            case FOLLOW -> "Keeps near you.";
            case STAY -> "Stands its guard point.";
            case PATROL -> "Walks its patrol points in turn.";
            case WANDER -> "Wanders its work area.";
            case WORK -> "Does its job (Work page).";
        };
    }

    private static String stanceHelp(ConstructOrders.Stance s) {
        return switch (s) {
            case PASSIVE -> "Never fights.";
            case DEFENSIVE -> "Fights back, defends you, and fights its enemies list.";
            case AGGRESSIVE -> "Also attacks monsters on sight.";
            case RELENTLESS -> "Attacks anything that isn't a friend.";
        };
    }

    private void buildFriends() {
        field(entryText, w, 80, s -> entryText = s,
                "A name, @players, @monsters, minecraft:villager, #tag or team:name");
        cy += ROW;
        pair("+ Friend", b -> addEntry(orders.allies), "+ Enemy", b -> addEntry(orders.enemies));
        pair("All players", b -> addFixed(orders.allies, "@players"),
                "Villagers", b -> addFixed(orders.allies, "minecraft:villager"));
        cy += 2;
        // Allies and enemies are merged into one paged list, allies first, each tagged with the
        // list it came from.
        List<String[]> all = new ArrayList<>();
        for (String a : orders.allies) all.add(new String[]{"friend", a});
        for (String e : orders.enemies) all.add(new String[]{"enemy", e});
        if (all.isEmpty())
            wrap("No one listed. You, your constructs and pets are always friends.",
                    FADED, 3);
        int per = 5;
        // Ceiling division: 11 entries at 5 per page give (11 + 4) / 5 = 3 pages, the last holding
        // only entry 10; no entries still gives 1 page.
        int pages = Math.max(1, (all.size() + per - 1) / per);
        listPage = Math.min(listPage, pages - 1);
        for (int i = listPage * per; i < Math.min(all.size(), (listPage + 1) * per); i++) {
            String[] e = all.get(i);
            boolean friend = e[0].equals("friend");
            // Removes by value from the list the entry came from; addEntry and addFixed keep
            // values unique, so this removes the shown entry.
            button("x", x, cy, 18, b -> {
                (friend ? orders.allies : orders.enemies).remove(e[1]);
                send();
            });
            // Text sits right of the 18 pixel button and 5 pixels down to centre on the row; green
            // for friends, red for enemies.
            lines.add(new Line(x + 22, cy + 5, fit((friend ? "+ " : "- ") + e[1], w - 22),
                    friend ? 0x2E5E2E : 0x7A2020));
            cy += ROW;
        }
        if (pages > 1) pager(() -> listPage = Math.max(0, listPage - 1),
                () -> listPage = Math.min(pages - 1, listPage + 1), listPage, pages);
    }

    private void addEntry(List<String> into) {
        // Blank or already-listed text is ignored; the typed text is cleared only when an entry is
        // actually added.
        String s = entryText.trim();
        if (s.isEmpty() || into.contains(s)) return;
        into.add(s);
        entryText = "";
        send();
    }

    private void addFixed(List<String> into, String s) {
        if (into.contains(s)) return;
        into.add(s);
        send();
    }

    /** Previous and next buttons with the page readout between them, the next line down. */
    private void pager(Runnable back, Runnable next, int at, int of) {
        // The lambdas clamp the page index themselves; rebuilding then lays out the other page's
        // entries.
        button("<", x, cy, 20, b -> {
            back.run();
            host.rebuild();
        });
        button(">", x + w - 20, cy, 20, b -> {
            next.run();
            host.rebuild();
        });
        String s = (at + 1) + " / " + of;
        lines.add(new Line(x + w / 2 - font().width(s) / 2, cy + 5, s, FADED));
        cy += ROW;
    }

    private void buildWork() {
        full("Job: " + jobName(orders.job), b -> {
            orders.job = orders.job.next();
            send();
        }).setTooltip(tip(jobHelp(orders.job)));
        // Offered only while the construct is in some other mode.
        if (orders.mode != ConstructOrders.Mode.WORK) full("Set it to work", b -> {
            orders.mode = ConstructOrders.Mode.WORK;
            send();
        });
        for (String area : ConstructOrders.AREA_NAMES) {
            ConstructOrders.Area a = orders.area(area);
            // Sizes count blocks inclusively: min x 0 and max x 4 give 5 along x. An unset area
            // shows "none".
            String size = a == null ? "none" : (a.max().getX() - a.min().getX() + 1) + "x"
                    + (a.max().getY() - a.min().getY() + 1) + "x"
                    + (a.max().getZ() - a.min().getZ() + 1);
            // Width w - 44 leaves room for the S button at w - 40 and the x button at w - 18, with
            // 2 pixel gaps between.
            Button mark = button(areaLabel(area) + ": " + size, x, cy, w - 44,
                    b -> act("mark", area));
            mark.setTooltip(tip(areaHelp(area) + (a == null ? "" : " (" + a.describe() + ")")
                    + " Click, then right-click two corners."));
            // The empty text after "|" is the place name, so the kept area gets no name from this
            // button.
            Button keep = button("S", x + w - 40, cy, 20,
                    b -> act("place_save", area + "|"));
            keep.setTooltip(tip("Keep this area (Places page), to hand it to constructs later"));
            keep.active = a != null;
            Button clear = button("x", x + w - 18, cy, 18, b -> {
                orders.areas.remove(area);
                send();
            });
            clear.active = a != null;
            cy += ROW;
        }
        // pair returns both buttons; index 1, the Unload toggle, gets the tooltip.
        pair("Show areas", b -> act("show", ""),
                "Unload: " + (orders.deliver ? "on" : "off"), b -> {
                    orders.deliver = !orders.deliver;
                    send();
                })[1].setTooltip(tip("When full, or out of a good tool, it goes home to unload"
                + " and restock."));
        cy += 2;
        wrap(jobHelp(orders.job), FADED, 4);
    }

    /** Areas kept by name, and handing them back out to this construct. */
    private void buildPlaces() {
        wrap("Areas you keep by name, to give any of your constructs without marking them again.",
                FADED, 2);
        cy += 2;
        // Whatever is typed here travels after the "|" in the place_save requests below.
        field(placeName, w, 32, s -> placeName = s, "A name for the area kept (optional)");
        cy += ROW;
        Button[] a = pair("Keep its Work", b -> act("place_save", "work|" + placeName),
                "Keep its Base", b -> act("place_save", "base|" + placeName));
        // Each keep button is disabled while its area is unset.
        a[0].active = orders.area("work") != null;
        a[1].active = orders.area("base") != null;
        Button[] f = pair("Keep its Fetch", b -> act("place_save", "source|" + placeName),
                "Keep its Deliver", b -> act("place_save", "dest|" + placeName));
        f[0].active = orders.area("source") != null;
        f[1].active = orders.area("dest") != null;
        cy += 2;
        if (places.isEmpty()) {
            label("None kept yet.", FADED);
            return;
        }
        int per = 3; // a place takes two rows (name, then where), so fewer fit
        int pages = Math.max(1, (places.size() + per - 1) / per);
        placePage = Math.min(placePage, pages - 1);
        for (int i = placePage * per; i < Math.min(places.size(), (placePage + 1) * per); i++) {
            // The index is the place's position in the list from the last sync, and the server
            // receives it as text for forgetting or using that place.
            final int index = i;
            String[] pl = places.get(i);
            lines.add(new Line(x, cy + 2, fit(pl[0] + "  " + pl[1], w - 22), INK));
            button("x", x + w - 18, cy, 18, b -> act("place_forget", String.valueOf(index)))
                    .setTooltip(tip("Forget this place"));
            cy += 12;
            // Four buttons share w - 6 with 2 pixel gaps: w = 120 gives q = 28, at x, x + 30, x +
            // 60 and x + 90, ending at x + 118.
            int q = (w - 6) / 4;
            String[][] as = {{"work", "Work"}, {"base", "Base"}, {"source", "Fetch"}, {"dest", "Deliver"}};
            for (int k = 0; k < 4; k++) {
                String area = as[k][0];
                button(as[k][1], x + k * (q + 2), cy, q, b -> act("place_use", area + "|" + index))
                        .setTooltip(tip("Make this its " + as[k][1].toLowerCase(Locale.ROOT)
                                + " area"));
            }
            cy += ROW + 2;
        }
        if (pages > 1)
            pager(() -> placePage = Math.max(0, placePage - 1),
                    () -> placePage = Math.min(pages - 1, placePage + 1), placePage, pages);
    }

    /** What it lacks for its work, per the last sync. */
    private void buildNeeds() {
        // With nothing lacking, the message depends on whether the construct is in Work mode.
        if (needs.isEmpty()) {
            wrap(orders.mode == ConstructOrders.Mode.WORK
                            ? "It has all it needs for its work." : "It isn't working (set its mode to Work).",
                    FADED, 2);
            return;
        }
        wrap("What it lacks for its work right now:", INK, 1);
        cy += 2;
        for (String n : needs) {
            // The check comes before each entry, so an entry that starts just inside the limit may
            // still draw its two rows past it.
            if (cy > top + 190) break; // off the panel
            wrap("- " + n, 0x7A2020, 2);
            cy += 1;
        }
    }

    /**
     * The default arm covers "dest" and any other name.
     */
    private static String areaLabel(String area) {
        return switch (area) {
            case "work" -> "Work";
            case "base" -> "Base";
            case "source" -> "Fetch";
            default -> "Deliver";
        };
    }

    private static String areaHelp(String area) {
        return switch (area) {
            case "work" -> "Where it works.";
            case "base" -> "Home: unloads, restocks and crafts from the containers here.";
            case "source" -> "A courier takes from containers here.";
            default -> "A courier delivers to containers here (else its base).";
        };
    }

    private static String jobName(ConstructOrders.Job j) {
        // Other jobs show their constant name through cap, e.g. LUMBERJACK as "Lumberjack".
        return j == ConstructOrders.Job.PROGRAM ? "Program" : cap(j.name());
    }

    private static String jobHelp(ConstructOrders.Job j) {
        return switch (j) {
            case NONE -> "No job.";
            case LUMBERJACK -> "Fells trees in its work area and replants. Uses an axe.";
            case MINER -> "Digs out its work area, top down. Needs a pickaxe.";
            case FARMER -> "Harvests ripe crops and replants.";
            case GATHERER -> "Breaks the blocks on its list (Lists page).";
            case COURIER -> "Carries listed things from Fetch to Deliver.";
            case BUILDER -> "Builds the build set with a Schematic Planner, from its base and fetch area chests.";
            case PROGRAM -> "Repeats its recorded work (Program page).";
        };
    }

    /** What it gathers or carries, and what it keeps on hand. */
    private void buildLists() {
        // One filter list serves both jobs, so only the caption changes with the job.
        label(orders.job == ConstructOrders.Job.COURIER ? "Carries:" : "Gathers:", INK);
        field(entryText, w - 44, 80, text -> entryText = text,
                "An item or block id, or a tag (#minecraft:logs)");
        button("+", x + w - 42, cy, 20, b -> addEntry(orders.filter));
        button("H", x + w - 20, cy, 20, b -> {
            // An empty hand yields null and adds nothing.
            String id = heldId();
            if (id != null) addFixed(orders.filter, id);
        }).setTooltip(tip("Add what you're holding"));
        cy += ROW;
        // Three filter entries per page, paged the same way as the Friends list.
        int per = 3;
        int pages = Math.max(1, (orders.filter.size() + per - 1) / per);
        filterPage = Math.min(filterPage, pages - 1);
        for (int i = filterPage * per; i < Math.min(orders.filter.size(), (filterPage + 1) * per); i++) {
            String f = orders.filter.get(i);
            button("x", x, cy, 18, b -> {
                orders.filter.remove(f);
                send();
            });
            lines.add(new Line(x + 22, cy + 5, fit(shortId(f), w - 22), INK));
            cy += ROW;
        }
        // Shown only when the filter has no entries at all, after the loop drew none.
        if (orders.filter.isEmpty()) label("(empty: carries anything)", FADED);
        if (pages > 1)
            pager(() -> filterPage = Math.max(0, filterPage - 1),
                    () -> filterPage = Math.min(pages - 1, filterPage + 1), filterPage, pages);
        cy += 2;
        label("Keep on hand (restock):", INK);
        field(supplyText, w - 44, 80, text -> supplyText = text,
                "Item id and count, e.g. minecraft:torch 32. It restocks at base,"
                        + " crafting (or gathering for) what's missing.");
        button("+", x + w - 42, cy, 20, b -> addSupply());
        button("H", x + w - 20, cy, 20, b -> {
            ItemStack held = heldStack();
            // An empty hand does nothing; otherwise the entry is set to the held item with the
            // held count.
            if (held.isEmpty()) return;
            putSupply(BuiltInRegistries.ITEM.getKey(held.getItem()).toString(),
                    held.getCount());
        }).setTooltip(tip("Keep as many as you're holding"));
        cy += ROW;
        int sper = 3;
        int spages = Math.max(1, (orders.supplies.size() + sper - 1) / sper);
        supplyPage = Math.min(supplyPage, spages - 1);
        for (int i = supplyPage * sper; i < Math.min(orders.supplies.size(), (supplyPage + 1) * sper); i++) {
            final int index = i;
            ConstructOrders.Supply s = orders.supplies.get(i);
            button("x", x, cy, 18, b -> {
                orders.supplies.remove(index);
                send();
            });
            // Shift makes each step 16 instead of 1.
            button("-", x + w - 40, cy, 18, b -> change(index, Screen.hasShiftDown() ? -16 : -1));
            button("+", x + w - 18, cy, 18, b -> change(index, Screen.hasShiftDown() ? 16 : 1));
            // The text gets w - 66 so it ends before the - and + buttons.
            lines.add(new Line(x + 22, cy + 5,
                    fit(s.count() + " " + shortId(s.item()), w - 66), INK));
            cy += ROW;
        }
        if (spages > 1)
            pager(() -> supplyPage = Math.max(0, supplyPage - 1),
                    () -> supplyPage = Math.min(spages - 1, supplyPage + 1), supplyPage, spages);
    }

    private void addSupply() {
        // "torch 32" gives id minecraft:torch and count 32; "minecraft:torch abc" keeps count 1.
        // Blank text splits to one empty part, caught below.
        String[] parts = supplyText.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) return;
        String id = parts[0].contains(":") ? parts[0] : "minecraft:" + parts[0];
        int count = 1;
        if (parts.length > 1) try {
            count = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ignored) {
        }
        // An id that does not parse is rejected, and the typed text stays in the box.
        if (ResourceLocation.tryParse(id) == null) return;
        supplyText = "";
        putSupply(id, count);
    }

    private void putSupply(String id, int count) {
        // At 32 entries new items are refused, but an item already listed can still be replaced. A
        // replaced entry moves to the end, and counts are clamped to 1..9999: 0 becomes 1, 20000
        // becomes 9999.
        if (orders.supplies.size() >= 32 && orders.supplies.stream()
                .noneMatch(s -> s.item().equals(id))) return;
        orders.supplies.removeIf(s -> s.item().equals(id));
        orders.supplies.add(new ConstructOrders.Supply(id, Math.max(1, Math.min(9999, count))));
        send();
    }

    private void change(int index, int by) {
        // The new count is clamped the same way: 10 with a Shift-minus gives -6, stored as 1.
        ConstructOrders.Supply s = orders.supplies.get(index);
        orders.supplies.set(index,
                new ConstructOrders.Supply(s.item(), Math.max(1, Math.min(9999, s.count() + by))));
        send();
    }

    /** The id without the vanilla namespace, for display. */
    private static String shortId(String id) {
        // 10 is the length of "minecraft:".
        return id.startsWith("minecraft:") ? id.substring(10) : id;
    }

    private static ItemStack heldStack() {
        LocalPlayer p = Minecraft.getInstance().player;
        // Before a player exists the hand reads as empty.
        return p == null ? ItemStack.EMPTY : p.getMainHandItem();
    }

    /** The held item's registry id, or null when the hand is empty. */
    private static String heldId() {
        ItemStack s = heldStack();
        return s.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
    }

    private void buildProgram() {
        Program p = orders.program;
        wrap(p.isEmpty() ? "No program taught."
                        : p.summary() + ".",
                INK, 3);
        cy += 2;
        full("Teach recorder's work", b -> act("teach", ""))
                .setTooltip(tip("Hold a Construct Recorder with work in it"
                        + " (or use it on the construct)."));
        Button forget = full("Forget program", b -> {
            // A PROGRAM job is reset to NONE, so the job does not stay on running a program that
            // is now empty.
            orders.program = Program.EMPTY;
            if (orders.job == ConstructOrders.Job.PROGRAM) orders.job = ConstructOrders.Job.NONE;
            send();
        });
        forget.active = !p.isEmpty();
        cy += 2;
        if (p.isEmpty()) {
            wrap("Recorder: use once, again where the work starts, do the work,"
                    + " then use it where it ends.", FADED, 5);
            return;
        }
        int per = 7;
        // Seven steps per page, 10 pixels each.
        int pages = Math.max(1, (p.steps().size() + per - 1) / per);
        stepPage = Math.min(stepPage, pages - 1);
        // reserve a full page of steps so the pager stays in the same place on every page
        int first = cy;
        for (int i = stepPage * per; i < Math.min(p.steps().size(), (stepPage + 1) * per); i++) {
            // Numbers run on across pages: the second page starts at step 8.
            lines.add(new Line(x, cy, fit((i + 1) + ". " + p.steps().get(i).describe(), w), FADED));
            cy += 10;
        }
        // Always first + 74, whatever the number of steps shown.
        cy = first + per * 10 + 4;
        if (pages > 1)
            pager(() -> stepPage = Math.max(0, stepPage - 1),
                    () -> stepPage = Math.min(pages - 1, stepPage + 1), stepPage, pages);
    }
}
