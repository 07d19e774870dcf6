/*
 * A client-side book screen that mirrors a deal held by the server and turns clicks into numbered
 * actions sent back to it. open() creates the screen and stores it in a static slot. onState()
 * looks up that slot by session and then either closes the screen or applies the new terms, seals
 * and owed list, followed by a widget rebuild. Switching pages goes through go(), which rebuilds
 * widgets by calling init(); render() then draws each page's text beneath those widgets. removed()
 * sends an abandon action unless the server closed the screen or a newer screen has taken the
 * slot.
 */
package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.waywardcraft.deal.DealAspect;
import io.github.gartetec.waywardcraft.deal.DealTerms;
import io.github.gartetec.waywardcraft.network.C2SDealPayload;
import io.github.gartetec.waywardcraft.network.S2CDealStatePayload;
import io.github.gartetec.waywardcraft.network.S2COpenDealPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Book-styled screen for negotiating a deal.
 *
 * <p>The <b>Aspects</b> page lists everything written into the deal,
 * and the <b>Price</b> page shows the due time and both seals. Every
 * change is sent to the server, and the screen lays out the state the
 * server sends back.
 */
public class DealScreen extends Screen {

	// Layout of the vanilla book texture and the text block inside it.
	private static final int BOOK_W = 192;
	private static final int BOOK_H = 192;
	private static final int TEXT_X = 36;
	private static final int TEXT_Y = 30;
	private static final int TEXT_W = 114;
	private static final int LINE = 10;
	private static final int PER_PAGE = 9; // aspects per choosing page

	private static final int INK = 0xFF2B1D14;
	private static final int LINK = 0xFF8A1A14;
	private static final int LINK_HOT = 0xFFD03020;
	private static final int FADED = 0xFF6E5A48;
	private static final int SEALED = 0xFF2E6B1F;

	/**
	 * The one screen that state messages are delivered to; it is set by open() and cleared when
	 * the server closes the deal or the screen is removed.
	 */
	@Nullable
	private static DealScreen current;

	private enum Page { ASPECTS, PRICE, CHOOSE, PARAM }

	/**
	 * Fixed for the screen's life: session id, roles, names, allowed aspects and name pools. Later
	 * messages replace only owed, terms and seals.
	 */
	private final S2COpenDealPayload data;
	private final List<DealTerms.Entry> entries = new ArrayList<>();
	/**
	 * Replaced on each state message; both the Redemption check and the OWED suggestion pool read
	 * it.
	 */
	private List<String> owed;
	private int minutes;
	private boolean demonSealed;
	private boolean sellerSealed;
	private Page page = Page.ASPECTS;
	private int choosePage;
	private DealAspect choosing;
	/**
	 * The name typed on the PARAM page, held outside the box so a rebuild can restore it.
	 */
	private String paramText = "";
	/**
	 * Shown under the book. Only a non-empty server note replaces it, so an empty note leaves the
	 * previous one on screen.
	 */
	private String note = "";
	private boolean noteIsProblem;
	private EditBox box;
	/**
	 * Text of the minutes box, kept apart from the box so it survives rebuilds; onState overwrites
	 * it from the server only when the box is not being edited.
	 */
	private String minutesText;
	/**
	 * Ticks left before the typed minutes are sent, or -1 when nothing is pending. Each keystroke
	 * resets it to 8, so the send happens 8 ticks after the last edit.
	 */
	private int minutesSendDelay = -1;
	/**
	 * Lets removed() tell a server-side close from the player leaving, so no abandon action is
	 * sent back for a deal the server already ended.
	 */
	private boolean closedByServer;
	/**
	 * Set by initParam before rebuildSuggestions reads it to place the suggestion links.
	 */
	private int suggestionY;

	public DealScreen(S2COpenDealPayload data) {
		super(Component.literal("A Deal"));
		this.data = data;
		this.owed = data.owed();
		// apply() must run first because minutesText is derived from the minutes it fills in.
		apply(data.terms(), data.demonSealed(), data.sellerSealed());
		this.minutesText = String.valueOf(minutes);
	}

	public static void open(S2COpenDealPayload data) {
		DealScreen screen = new DealScreen(data);
		current = screen;
		Minecraft.getInstance().setScreen(screen);
	}

	public static void onState(S2CDealStatePayload msg) {
		DealScreen s = current;
		if (s == null || s.data.session() != msg.session()) {
			return; // a deal that was not in our hands
		}
		if (msg.closed()) {
			s.closedByServer = true;
			current = null;
			// Clears the display only if this screen is still the one showing, so a screen opened
			// since then is left alone.
			if (Minecraft.getInstance().screen == s) {
				Minecraft.getInstance().setScreen(null);
			}
			return;
		}
		// Focus is read before the rebuild because the rebuild creates a fresh, unfocused box.
		// Focus is then restored and the typed minutes are kept, so a server echo cannot overwrite
		// a number mid-edit.
		boolean editingMinutes = s.box != null && s.page == Page.PRICE && s.box.isFocused();
		s.owed = msg.owed();
		s.apply(msg.terms(), msg.demonSealed(), msg.sellerSealed());
		if (!editingMinutes) {
			s.minutesText = String.valueOf(s.minutes);
		}
		if (!msg.note().isEmpty()) {
			s.note = msg.note();
			s.noteIsProblem = msg.problem();
		}
		// The name page keeps its typed text; every other page is rebuilt.
		if (s.page != Page.PARAM) {
			s.rebuildWidgets();
			if (editingMinutes && s.box != null) {
				s.setFocused(s.box);
			}
		}
	}

	/**
	 * Replaces the entry list wholesale rather than merging, so a struck-out entry simply
	 * vanishes.
	 */
	private void apply(DealTerms terms, boolean demonSealed, boolean sellerSealed) {
		entries.clear();
		entries.addAll(terms.entries());
		this.minutes = terms.minutes();
		this.demonSealed = demonSealed;
		this.sellerSealed = sellerSealed;
	}

	// --- geometry ----------------------------------------------------

	private int left() {
		// Centres the book horizontally; the top edge stays at a fixed 14 px.
		return (width - BOOK_W) / 2;
	}

	private int top() {
		return 14;
	}

	/** Whether the viewer's side has sealed. */
	private boolean mySeal() {
		return data.asDemon() ? demonSealed : sellerSealed;
	}

	/**
	 * Only a player-controlled demon edits the due time; every other viewer sees the minutes as
	 * read-only text.
	 */
	private boolean setsTime() {
		return data.asDemon() && !data.demonNpc();
	}

	/**
	 * Counts slots rather than entries, so one Redemption, which the messages say takes four
	 * places, counts as four toward the limit of 7.
	 */
	private int used() {
		int n = 0;
		for (DealTerms.Entry e : entries) {
			n += e.aspect().slots();
		}
		return n;
	}

	/**
	 * Action codes as used on this screen: 0x00 add aspect (arg ordinal, param name), 0x01 strike
	 * entry (arg index), 0x02 set minutes, 0x03 seal, 0x04 unseal, 0x05 abandon.
	 */
	private void send(int action, int arg, String param) {
		PacketDistributor.sendToServer(
			new C2SDealPayload(action, data.session(), arg, param));
	}

	// --- pages -------------------------------------------------------

	@Override
	protected void init() {
		int x = left() + TEXT_X;
		int y = top() + TEXT_Y;
		// Dropped so onState and keyPressed never act on a box from a previous page; initPrice or
		// initParam creates a new one.
		box = null;
		switch (page) {
			case ASPECTS -> initAspects(x, y);
			case PRICE -> initPrice(x, y);
			case CHOOSE -> initChoose(x, y);
			case PARAM -> initParam(x, y);
		}
		// Page-turn arrows between the two main pages.
		if (page == Page.ASPECTS) {
			addRenderableWidget(new PageButton(left() + 116, top() + 159, true,
				b -> go(Page.PRICE), true));
		} else if (page == Page.PRICE) {
			addRenderableWidget(new PageButton(left() + 43, top() + 159, false,
				b -> go(Page.ASPECTS), true));
		}
	}

	private void go(Page next) {
		page = next;
		rebuildWidgets();
	}

	// Page one: what is written, and the door to writing more.
	private void initAspects(int x, int y) {
		// Uses the same start row as render's entry list, so each [x] sits on the line of its
		// bullet and idx matches the server's entry index.
		int ly = y + LINE * 3 + 4; // below the heading lines
		if (!entries.isEmpty()) {
			for (int i = 0; i < entries.size(); i++) {
				int idx = i;
				link(x + TEXT_W - font.width("[x]"), ly, "[x]",
					() -> send(0x01, idx, ""),
					Component.literal("Strike it out"));
				ly += LINE;
			}
		} else {
			ly += LINE;
		}
		// The add link disappears once all 7 slots are used; unavailable() still checks each
		// aspect against the room that is left.
		if (used() < 7) {
			link(x, ly + 2, "[+ Add]", () -> {
				choosePage = 0;
				go(Page.CHOOSE);
			}, Component.literal("Write in something more"));
		}
	}

	// Page two: the price of the written, and the signing of the paper.
	private void initPrice(int x, int y) {
		if (setsTime()) {
			// Sits on the "Due in" row that render draws, with render's "min" label at x+78 just
			// after it.
			box = new EditBox(font, x + 38, y + LINE * 3 - 2,
				36, 12, Component.literal("minutes"));
			box.setMaxLength(4);
			box.setValue(minutesText);
			// Digits only, with at most four, so values stay between 0 and 9999; an empty box is
			// caught in tick().
			box.setFilter(s -> s.chars().allMatch(Character::isDigit));
			box.setResponder(s -> {
				minutesText = s;
				minutesSendDelay = 8; // answer the touch, not every key
			});
			addRenderableWidget(box);
		}
		int ly = y + 110;
		if (mySeal()) {
			link(x, ly, "[Take the seal back]", () -> send(0x04, 0, ""), null);
		} else {
			link(x, ly, "[Seal it]", () -> send(0x03, 0, ""),
				Component.literal("Sealed with a kiss. When both have sealed, there is no taking it back."));
		}
	}

	// Lists every aspect; the ones that can't be added are shown faint
	// and explain why when clicked.
	private void initChoose(int x, int y) {
		DealAspect[] all = DealAspect.values();
		// Ceiling division: for example, 20 aspects give (20+8)/9 = 3 pages.
		int pages = (all.length + PER_PAGE - 1) / PER_PAGE;
		// Clamps the remembered page into range. With zero pages, min gives -1 and max lifts it
		// back to 0.
		choosePage = Math.max(0, Math.min(choosePage, pages - 1));
		int ly = y + LINE * 2;
		for (int i = choosePage * PER_PAGE;
			 i < Math.min(all.length, (choosePage + 1) * PER_PAGE); i++) {
			DealAspect a = all[i];
			String why = unavailable(a);
			if (why != null) {
				// An unavailable aspect stays clickable, but clicking only shows the reason as a
				// problem note.
				Link faint = link(x, ly, a.title(), () -> problem(why),
					Component.literal(a.description() + "\n\n" + why));
				faint.faint = true;
				ly += LINE;
				continue;
			}
			link(x, ly, a.title(), () -> {
				choosing = a;
				// An aspect without a parameter is sent at once; any other kind is remembered in
				// choosing and finished on the PARAM page.
				if (a.param() == DealAspect.Param.NONE) {
					send(0x00, a.ordinal(), "");
					go(Page.ASPECTS);
				} else {
					paramText = "";
					go(Page.PARAM);
				}
			}, Component.literal(a.description()));
			ly += LINE;
		}
		link(x, top() + TEXT_Y + 110 + 4, "[Back]",
			() -> go(Page.ASPECTS), null);
		if (choosePage > 0) {
			addRenderableWidget(new PageButton(left() + 43, top() + 159, false,
				b -> { choosePage--; rebuildWidgets(); }, true));
		}
		if (choosePage < pages - 1) {
			addRenderableWidget(new PageButton(left() + 116, top() + 159, true,
				b -> { choosePage++; rebuildWidgets(); }, true));
		}
	}

	/** Why this aspect can't be added, or null if it can. */
	@Nullable
	private String unavailable(DealAspect a) {
		// Checks run in order and the first failure wins. Example: with 4 slots used and
		// Redemption needing 4, 4 > 7 - 4 gives the Redemption message.
		if (a.slots() > 7 - used()) {
			return a == DealAspect.REDEMPTION
				? "Redemption takes four places, and there aren't four left."
				: "No deal holds more than 7 things.";
		}
		// The allowed list holds enum constant names, so it is compared with name() rather than
		// the title.
		if (!data.allowed().contains(a.name())) {
			return data.demonNpc()
				? "This demon can't give that."
				: "That demon hasn't learned to offer this yet (Demonic Magic).";
		}
		if (a == DealAspect.REDEMPTION && data.sellerNpc()) {
			return "A person can't buy back someone else's soul.";
		}
		if (a == DealAspect.REDEMPTION && owed.isEmpty()) {
			return "No soul here could be bought back.";
		}
		return null;
	}

	private void initParam(int x, int y) {
		// Moves the box a further TEXT_Y down, leaving room for the heading and question that
		// render draws above it.
		y += TEXT_Y;
		box = new EditBox(font, x, y, TEXT_W, 12, Component.literal("name"));
		box.setMaxLength(48);
		box.setValue(paramText);
		box.setResponder(s -> {
			paramText = s;
			rebuildSuggestions();
		});
		addRenderableWidget(box);
		setInitialFocus(box);
		y += 16;
		suggestionY = y;
		rebuildSuggestions();
		link(x, top() + TEXT_Y + 120, "[Write it in]", () -> {
			// A blank name is refused on the client; otherwise the name is sent trimmed.
			if (paramText.isBlank()) {
				problem("Write a name first.");
				return;
			}
			send(0x00, choosing.ordinal(), paramText.trim());
			go(Page.ASPECTS);
		}, null);
		link(x + 80, top() + TEXT_Y + 120, "[Back]",
			() -> go(Page.CHOOSE), null);
	}

	// --- suggestions -------------------------------------------------

	private final List<Link> suggestionLinks = new ArrayList<>();

	/** Names matching the typed text: prefix matches first, then the rest containing it, at most six. */
	private List<String> candidates() {
		// The pool depends on the aspect's parameter kind; for PLAYER_OR_NPC, NPC names come
		// before player names.
		List<String> pool = switch (choosing.param()) {
			case SPELL -> data.spells();
			case PLAYER -> data.players();
			case PLAYER_OR_NPC -> {
				List<String> both = new ArrayList<>(data.npcs());
				both.addAll(data.players());
				yield both;
			}
			case OWED -> owed;
			case NONE -> List.<String>of();
		};
		// With an empty query the first loop takes the whole pool and the second takes nothing.
		// Example: the query "al" ranks "Alice" (prefix) before "Sal" (contains).
		String q = paramText.trim().toLowerCase();
		List<String> out = new ArrayList<>();
		for (String s : pool) {
			if (q.isEmpty() || s.toLowerCase().startsWith(q)) {
				out.add(s);
			}
		}
		for (String s : pool) {
			if (!q.isEmpty() && !s.toLowerCase().startsWith(q) && s.toLowerCase().contains(q)) {
				out.add(s);
			}
		}
		return out.size() > 6 ? out.subList(0, 6) : out;
	}

	private void rebuildSuggestions() {
		// Removes only the earlier suggestion links, leaving the box and buttons in place so
		// typing keeps focus.
		for (Link l : suggestionLinks) {
			removeWidget(l);
		}
		suggestionLinks.clear();
		int y = suggestionY;
		int x = left() + TEXT_X;
		for (String s : candidates()) {
			// The label is cut to fit the page, but a click fills in the full name.
			suggestionLinks.add(link(x + 4, y, "› " + font.plainSubstrByWidth(s, TEXT_W - 10),
				() -> {
					paramText = s;
					if (box != null) {
						box.setValue(s);
					}
				}, null));
			y += LINE;
		}
	}

	private void problem(String why) {
		note = why;
		noteIsProblem = true;
	}

	// --- frame -------------------------------------------------------

	@Override
	public void tick() {
		super.tick();
		// Fires once when the count reaches zero, then disarms. The value is sent only if it
		// differs from the server's minutes.
		if (minutesSendDelay > 0 && --minutesSendDelay == 0) {
			minutesSendDelay = -1;
			try {
				int m = Integer.parseInt(minutesText);
				if (m != minutes) {
					send(0x02, m, "");
				}
			} catch (NumberFormatException ignored) {
				// Empty box; nothing to send.
			}
		}
	}

	@Override
	public void renderBackground(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
		super.renderBackground(gui, mouseX, mouseY, partialTick);
		gui.blit(BookViewScreen.BOOK_LOCATION, left(), top(), 0, 0, BOOK_W, BOOK_H);
	}

	@Override
	public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
		super.render(gui, mouseX, mouseY, partialTick);
		int x = left() + TEXT_X;
		int y = top() + TEXT_Y;
		// Slots allowed for the current due time; render shows the used count in red when it
		// exceeds this.
		int room = DealAspect.capacity(minutes);
		switch (page) {
			case ASPECTS -> {
				heading(gui, x, y, "A Deal");
				text(gui, x, y + LINE, font.plainSubstrByWidth(
					data.asDemon() ? "For " + data.sellerName() : "With " + data.demonName(),
					TEXT_W), FADED);
				text(gui, x, y + LINE * 2, "Due in " + minutes + " min", FADED);
				int ly = y + LINE * 3 + 4;
				if (entries.isEmpty()) {
					text(gui, x, ly, "Nothing written yet.", FADED);
				}
				for (DealTerms.Entry e : entries) {
					String label = e.param().isBlank()
						? e.aspect().title()
						: e.aspect().title() + ": " + e.param();
					// TEXT_W - 22 leaves space for the [x] link at the right edge of the same
					// line.
					text(gui, x, ly, "• " + font.plainSubstrByWidth(label, TEXT_W - 22), INK);
					ly += LINE;
				}
				text(gui, x, top() + TEXT_Y + 110,
					used() + "/7",
					used() > room ? 0xFFB01010 : FADED);
				footer(gui, "1 / 2");
			}
			case PRICE -> {
				heading(gui, x, y, "The Price");
				wrapped(gui, x, y + LINE,
					data.asDemon() ? "Their soul. Nothing else will do." : "Your soul. Nothing else will do.",
					INK);
				text(gui, x, y + LINE * 3, "Due in", INK);
				if (setsTime()) {
					text(gui, x + 78, y + LINE * 3, "min", INK);
				} else {
					text(gui, x + 38, y + LINE * 3, minutes + " min", INK);
				}
				sealLine(gui, x, y + LINE * 9, data.demonName(), demonSealed);
				sealLine(gui, x, y + LINE * 10, data.sellerName(), sellerSealed);
				footer(gui, "2 / 2");
			}
			case CHOOSE -> heading(gui, x, y, "Write in...");
			case PARAM -> {
				heading(gui, x, y, choosing.title());
				String s = switch (choosing.param()) {
					case SPELL -> "Which working?";
					case PLAYER -> "Whose name?";
					case PLAYER_OR_NPC -> "Who, or which rare one?";
					case OWED -> "Whose soul, of those here?";
					case NONE -> "";
				};
				wrapped(gui, x, y + LINE, s, FADED);
			}
		}
		if (setsTime()) {
			// A hint above the book for the demon who sets the time; longestFor is never asked
			// about fewer than one slot.
			String above = used() > 7
				? "Too much is written for any debt."
				: "Longest due time for this deal: " + DealAspect.longestFor(Math.max(1, used())) + " min";
			gui.drawCenteredString(font, above, width / 2, top() - 11, 0xFFE8DCC8);
		}
		if (!note.isEmpty()) {
			// Starts below the book and wraps to the screen width minus 20, at most 300 px.
			int ny = top() + BOOK_H + 4;
			for (FormattedCharSequence l : font.split(Component.literal(note), Math.min(width - 20, 300))) {
				gui.drawCenteredString(font, l, width / 2, ny,
					noteIsProblem ? 0xFFFF6B5A : 0xFFE8DCC8);
				ny += LINE;
			}
		}
	}

	private void sealLine(GuiGraphics gui, int x, int y, String who, boolean sealed) {
		String name = font.plainSubstrByWidth(who, TEXT_W - 50);
		text(gui, x, y, (sealed ? "✔ " : "· ") + name + (sealed ? " sealed" : " hasn't"),
			sealed ? SEALED : FADED);
	}

	private void heading(GuiGraphics gui, int x, int y, String s) {
		gui.drawString(font, Component.literal(s).withStyle(ChatFormatting.BOLD),
			x + (TEXT_W - font.width(s) - 4) / 2, y, INK, false);
	}

	private void text(GuiGraphics gui, int x, int y, String s, int color) {
		gui.drawString(font, s, x, y, color, false);
	}

	private void wrapped(GuiGraphics gui, int x, int y, String s, int color) {
		for (FormattedCharSequence l : font.split(Component.literal(s), TEXT_W)) {
			gui.drawString(font, l, x, y, color, false);
			y += LINE;
		}
	}

	private void footer(GuiGraphics gui, String s) {
		gui.drawString(font, s, left() + TEXT_X + (TEXT_W - font.width(s)) / 2,
			top() + 158, FADED, false);
	}

	@Override
	public boolean keyPressed(int key, int scan, int mods) {
		// Tab takes the top suggestion and is always consumed on this page, so it never moves
		// focus away from the box.
		if (page == Page.PARAM && key == GLFW.GLFW_KEY_TAB) {
			List<String> c = candidates();
			if (!c.isEmpty() && box != null) {
				paramText = c.get(0);
				box.setValue(paramText);
			}
			return true;
		}
		return super.keyPressed(key, scan, mods);
	}

	/** Closing the screen ourselves tells the server the deal is abandoned. */
	@Override
	public void removed() {
		super.removed();
		// open() sets current to the new screen before switching to it, so when the old screen is
		// removed it is no longer current and sends no abandon.
		if (!closedByServer && current == this) {
			current = null;
			send(0x05, 0, "");
		}
	}

	@Override
	public boolean isPauseScreen() {
		// Keeps the game running while the deal is open.
		return false;
	}

	// --- the book's own link -----------------------------------------

	private Link link(int x, int y, String text, Runnable action, @Nullable Component tooltip) {
		// Registers the link as a widget and returns it so callers can mark it faint or track it
		// as a suggestion.
		Link l = new Link(x, y, font, text, action);
		if (tooltip != null) {
			l.setTooltip(Tooltip.create(tooltip));
		}
		addRenderableWidget(l);
		return l;
	}

	/** A clickable word on the page, underlined when hovered or focused. */
	private static final class Link extends AbstractWidget {
		private final Font font;
		private final Runnable action;
		boolean faint;

		Link(int x, int y, Font font, String text, Runnable action) {
			// One font line tall (9 px) and exactly as wide as its text, so the click area matches
			// the visible word.
			super(x, y, font.width(text), 9, Component.literal(text));
			this.font = font;
			this.action = action;
		}

		@Override
		protected void renderWidget(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
			boolean hot = isHoveredOrFocused();
			if (faint) {
				// A faint link keeps its plain grey look even when hovered, yet it still receives
				// clicks.
				gui.drawString(font, getMessage(), getX(), getY(), FADED, false);
				return;
			}
			Component c = hot
				? getMessage().copy().withStyle(ChatFormatting.UNDERLINE)
				: getMessage();
			gui.drawString(font, c, getX(), getY(), hot ? LINK_HOT : LINK, false);
		}

		@Override
		public void onClick(double mouseX, double mouseY) {
			// Every link click goes straight to its action; what the link does is decided only by
			// the runnable it was given.
			action.run();
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}
}
