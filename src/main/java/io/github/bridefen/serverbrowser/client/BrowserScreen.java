/*
 * Builds the main server-list screen, which wraps a vanilla multiplayer screen that stays
 * reachable through a classic button. init lays out a header, a search box, tabs, sort and action
 * buttons around a scrolling list of Rows. Each change to search, filter, sort or tab is written
 * into the shared view state, then either rebuilds all widgets or only the rows. rebuildRows
 * derives filtered from source through Query.select and an optional offline filter, and the
 * selection is tracked by entry key so it survives rebuilds. tick polls the services revision,
 * defers search saves and pulls LAN discoveries, while rendering asks the services to ping only
 * the rows on screen.
 */
package io.github.bridefen.serverbrowser.client;

import com.mojang.blaze3d.platform.NativeImage;

import io.github.bridefen.serverbrowser.core.JsonStore;
import io.github.bridefen.serverbrowser.core.Model;
import io.github.bridefen.serverbrowser.core.Query;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.server.LanServer;
import net.minecraft.client.server.LanServerDetection;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class BrowserScreen extends Screen {
	/** Vanilla multiplayer screens the user opened through the "classic" button. */
	private static final Set<JoinMultiplayerScreen> CLASSIC = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * The weak map drops a vanilla screen once nothing else references it, so this set does not
	 * keep closed screens alive.
	 */
	public static boolean isClassic(JoinMultiplayerScreen screen) { return CLASSIC.contains(screen); }

	/**
	 * Kept so onClose can return to it.
	 */
	private final Screen parent;
	/**
	 * Shown by the classic button and passed to isClassic through the CLASSIC set.
	 */
	private final JoinMultiplayerScreen vanilla;
	public final ClientServices services;
	private Rows rows;
	private EditBox search;
	/**
	 * Layout values set in init: viewport is the width capped at 740, area is the usable width
	 * inside 12 px margins, left is its x origin, and listTop and listBottom bound the list
	 * vertically.
	 */
	private int left, area, listWidth, listTop, listBottom, viewport;
	/**
	 * source is the unfiltered list for the current tab, and filtered is what the list shows and
	 * what selected() searches.
	 */
	private List<Model.Entry> source = List.of(), filtered = List.of();
	/**
	 * selectedKey names the selection by entry key, so the selection outlives row objects; empty
	 * means nothing is selected. notice is a one-line status message, empty when there is none.
	 */
	private String selectedKey = "", notice = "";
	/**
	 * revision is the last services revision seen, -1 before the first poll. nextUpdate throttles
	 * that poll, and dirtySince is the time of the last unsaved search edit, 0 when nothing is
	 * pending.
	 */
	private long revision = -1, nextUpdate, dirtySince;
	/**
	 * LAN discovery state, non-null only between startLan and stopLan.
	 */
	private LanServerDetection.LanServerList lanList;
	private LanServerDetection.LanServerDetector lanDetector;
	/**
	 * Entries built from the detector's latest server list and replaced as a whole on each update.
	 */
	private final List<Model.Entry> lanEntries = new ArrayList<>();
	/**
	 * The third argument makes the LinkedHashMap access-ordered, so iteration starts at the least
	 * recently used key.
	 */
	private final Map<String, FaviconTexture> icons = new LinkedHashMap<>(32, 0.75f, true);
	/**
	 * Last icon string handled per key, so an unchanged icon is not decoded and uploaded again.
	 */
	private final Map<String, String> iconData = new HashMap<>();

	/**
	 * Only stores references; widgets are created later in init.
	 */
	public BrowserScreen(Screen parent, JoinMultiplayerScreen vanilla) {
		super(Component.literal("Server Atlas"));
		this.parent = parent;
		this.vanilla = vanilla;
		this.services = ClientServices.get();
	}

	/**
	 * View settings (tab, search, filter, sort) live in the shared services state, which persist()
	 * writes out.
	 */
	private Model.View view() { return services.state.view; }

	/**
	 * Lays out every widget from the current width and height. Header buttons are placed right to
	 * left from the right edge, with end tracking the leftmost edge used so far.
	 */
	@Override protected void init() {
		// init runs again on each rebuildWidgets, so these lists are cleared to drop the buttons
		// of the previous layout.
		selectedButtons.clear();
		contextButtons.clear();
		// Example: at width 1000, viewport is 740, area 716, left (1000 - 740) / 2 + 12 = 142, and
		// listWidth 484, which leaves a column for the details pane. Below 720 the list takes the
		// whole area and no details are drawn.
		viewport = Math.min(740, width);
		area = viewport - 24;
		left = (width - viewport) / 2 + 12;
		listWidth = viewport >= 720 ? viewport - 256 : area;
		int right = left + area;
		// At least 88 wide, or wider to fit the translated label plus 12 px.
		int settingsWidth = Math.max(88, font.width(Text.t("settings")) + 12);
		button("settings", right - settingsWidth, 3, settingsWidth, this::settings);
		// The vanilla screen is added to CLASSIC before it is shown, so isClassic already
		// recognises it when it opens.
		button("classic", right - settingsWidth - 59, 3, 55, () -> { CLASSIC.add(vanilla); minecraft.gui.setScreen(vanilla); });
		int end = right - settingsWidth - 59;
		// The support row (dismiss, feedback and a link button) appears only until dismissed and
		// only when the viewport is at least 360 wide. Otherwise just the feedback button sits
		// left of classic.
		if (!services.state.settings.supportDismissed && viewport >= 360) {
			// Dismissing saves the flag and rebuilds widgets, so the row disappears at once.
			addRenderableWidget(Button.builder(Component.literal("\u00d7"), b -> { services.state.settings.supportDismissed = true; safe(services::persist); rebuildWidgets(); }).bounds(end - 22, 3, 18, 20).build());
			// end moves 42 px left past the dismiss and feedback buttons, and the link button is
			// placed left of that.
			button("feedback_icon", end - 42, 3, 18, this::feedback); end -= 42;
			// Below 440 the link button shrinks to 28 px and shows only its symbol.
			int width = viewport < 440 ? 28 : 62;
			addRenderableWidget(Button.builder(Component.literal(viewport < 440 ? "\u2615" : "\u2615 Ko-fi"), ConfirmLinkScreen.confirmLink(this, URI.create("https://support.example/"))).bounds(end - width - 4, 3, width, 20).build());
		} else button("feedback_icon", end - 22, 3, 18, this::feedback);

		search = addRenderableWidget(new EditBox(font, left, 27, area - 58, 20, Text.t("search")));
		search.setMaxLength(120); search.setHint(Text.t("search")); search.setValue(view().search);
		// Each keystroke updates the view and the rows at once but only stamps dirtySince. tick
		// does the save later, so typing does not persist on every character.
		search.setResponder(value -> { view().search = value; dirtySince = System.currentTimeMillis(); rebuildRows(); });
		// Clearing goes through setValue, which fires the responder above, so it gets the same
		// rebuild and deferred save.
		button("clear", right - 54, 27, 54, () -> search.setValue(""));

		// Five tab widths share area with four 4 px gaps, and the fifth tab takes the remainder so
		// rounding leaves no gap. Example: area 300 gives tabWidth (300 - 16) / 5 = 56 and a last
		// tab of 300 - 224 - 16 = 60.
		Model.Tab[] tabs = Model.Tab.values(); int tabWidth = (area - 16) / 5;
		for (int i = 0; i < tabs.length; i++) { Model.Tab tab = tabs[i];
			// Switching tab clears the selection and rebuilds widgets, because the list bounds and
			// bottom buttons depend on the tab.
			Button button = button("tab." + tab.name().toLowerCase(Locale.ROOT), left + i * (tabWidth + 4), 51, i == 4 ? area - tabWidth * 4 - 16 : tabWidth, () -> { view().tab = tab; selectedKey = ""; safe(services::persist); rebuildWidgets(); });
			if (view().tab == tab) button.setMessage(Component.literal("\u2022 ").append(Text.t("tab." + tab.name().toLowerCase(Locale.ROOT))));
		}

		// Below a 420 viewport the filter and sort buttons use narrower widths.
		boolean small = viewport < 420; int filterWidth = small ? 52 : 64, playersWidth = small ? 64 : 78, pingWidth = small ? 44 : 56, nameWidth = small ? 44 : 56;
		button("filters", left, 77, filterWidth, this::filters); quickSort("sort.players", Model.Sort.PLAYERS, left + filterWidth + 4, playersWidth);
		quickSort("sort.ping", Model.Sort.PING, left + filterWidth + playersWidth + 8, pingWidth); quickSort("sort.name", Model.Sort.NAME, left + filterWidth + playersWidth + pingWidth + 12, nameWidth);
		// The more-menu and reset buttons are anchored to the right edge.
		addRenderableWidget(Button.builder(Component.literal("\u2026"), b -> more()).bounds(right - (small ? 56 : 64), 77, small ? 26 : 30, 20).build());
		addRenderableWidget(Button.builder(Component.literal("\u21ba"), b -> reset()).bounds(right - (small ? 26 : 30), 77, small ? 26 : 30, 20).build());

		// Discover keeps 14 px more header for its status line at y 105 and a smaller footer,
		// because it has no row of context buttons.
		listTop = view().tab == Model.Tab.DISCOVER ? 117 : 103;
		// listBottom stays at least one pixel below listTop, so a very short window still gives
		// the list a positive height.
		listBottom = Math.max(listTop + 1, height - (view().tab == Model.Tab.DISCOVER ? 57 : 81));
		rows = addRenderableWidget(new Rows(minecraft, listWidth, listBottom - listTop, listTop, 60));
		// source must be loaded before rebuildRows, which filters it.
		rows.setX(left); source = source(); rebuildRows();

		// Three bottom buttons share area with 4 px gaps, and the last one takes the remainder.
		int primary = 3, primaryWidth = (area - (primary - 1) * 4) / primary;
		// join, info or edit, and delete are registered as selection buttons in that order, and
		// updateButtons addresses delete as index 2.
		selectionButton("join", left, height - 52, primaryWidth, () -> connect(selected()));
		button("direct", left + primaryWidth + 4, height - 52, primaryWidth, this::direct);
		// On Discover, add prefills the form from the selected directory entry; elsewhere it opens
		// an empty form.
		button("add", left + (primaryWidth + 4) * 2, height - 52, area - (primaryWidth + 4) * 2, () -> edit(view().tab == Model.Tab.DISCOVER ? selected() : null));
		int actions = 4, actionWidth = (area - (actions - 1) * 4) / actions;
		// The same slot opens info on Discover and the edit form on other tabs.
		selectionButton(view().tab == Model.Tab.DISCOVER ? "info" : "edit", left, height - 28, actionWidth, () -> { if (view().tab == Model.Tab.DISCOVER) info(); else edit(selected()); });
		selectionButton("delete", left + actionWidth + 4, height - 28, actionWidth, this::remove);
		button("refresh", left + (actionWidth + 4) * 2, height - 28, actionWidth, this::refresh);
		button("back", left + (actionWidth + 4) * 3, height - 28, area - (actionWidth + 4) * 3, this::onClose);
		// Context buttons exist only outside Discover. Their order in keys is the index that both
		// the switch below and updateButtons use.
		if (view().tab != Model.Tab.DISCOVER) {
			String[] keys = {"favorite", "tags_short", "move_up_short", "move_down_short", "info", "reset", "undo_short"};
			int[] widths = {40, 40, 20, 20, 40, 48, 48}; int total = (keys.length - 1) * 3;
			// Each width is the larger of its default and its label plus 10 px; total also counts
			// the six 3 px gaps.
			for (int i = 0; i < widths.length; i++) { widths[i] = Math.max(widths[i], font.width(Text.t(keys[i])) + 10); total += widths[i]; }
			// If the total exceeds area, every button shrinks by the same factor. Example: total
			// 400 with area 300 gives scale 0.75, so a 40 px button becomes 30.
			double scale = Math.min(1, area / (double) total); int x = left;
			for (int i = 0; i < keys.length; i++) { int index = i; int buttonWidth = (int) (widths[i] * scale);
				contextButtons.add(button(keys[i], x, height - 77, buttonWidth, () -> { Model.Entry entry = selected();
					switch (index) { case 0 -> { if (entry != null) safe(() -> services.favorite(entry)); rebuildRows(); }
						// Move reorders only saved entries, then sets sort to CUSTOM so the list
						// follows the stored order, and reloads source.
						case 1 -> { if (entry != null) edit(entry); } case 2, 3 -> { if (sourceIsSaved(entry)) safe(() -> services.saved.move(entry.key(), index == 2 ? -1 : 1)); view().sort = Model.Sort.CUSTOM; safe(services::persist); source = source(); rebuildRows(); }
						// Undo changes the saved list, so source is reloaded.
						case 4 -> info(); case 5 -> reset(); case 6 -> { safe(services.saved::undo); source = source(); rebuildRows(); }
					} }));
				x += buttonWidth + 3; }
		}
		// Enables or disables the buttons from whatever selection survived the rebuild.
		updateButtons();
		if (view().tab == Model.Tab.DISCOVER) services.discover();
		// Leaving the LAN tab stops the detector thread.
		if (view().tab == Model.Tab.LAN) startLan(); else stopLan();
	}

	/**
	 * Buttons that need a selection, in registration order.
	 */
	private final List<Button> selectedButtons = new ArrayList<>();
	/**
	 * Indexed in the same order as the keys array in init.
	 */
	private final List<Button> contextButtons = new ArrayList<>();
	/**
	 * Clicking the active sort flips its direction. Picking a new sort starts descending for
	 * players and ascending for the others. The active button shows a bullet and an arrow,
	 * pointing down for descending.
	 */
	private void quickSort(String key, Model.Sort sort, int x, int width) {
		Button button = button(key, x, 77, width, () -> { if (view().sort == sort) view().descending = !view().descending; else { view().sort = sort; view().descending = sort == Model.Sort.PLAYERS; } safe(services::persist); rebuildWidgets(); });
		if (view().sort == sort) button.setMessage(Component.literal("\u2022 ").append(Text.t(key)).append(view().descending ? " \u25bc" : " \u25b2"));
	}
	/**
	 * Rebuilds widgets rather than rows so the search box is reseeded with the now empty search.
	 */
	private void reset() { view().filter = new Model.Filter(); view().search = ""; safe(services::persist); rebuildWidgets(); }

	/**
	 * Rows are rebuilt at once so the current data shows without waiting for the next revision
	 * poll.
	 */
	private void refresh() { services.refresh(); if (view().tab == Model.Tab.DISCOVER) services.discover(); rebuildRows(); }

	/**
	 * Builds an info dialog from the cached status, or the unknown status when none exists.
	 * Optional parts such as version, players, ping, motd and sample names are added only when
	 * present.
	 */
	private void info() {
		Model.Entry entry = selected(); if (entry == null) return;
		Model.Status status = services.statuses.getOrDefault(entry.key(), Model.Status.unknown());
		List<Component> lines = new ArrayList<>();
		lines.add(Component.literal(entry.address));
		lines.add(Text.t("health." + status.health().name().toLowerCase(Locale.ROOT)));
		// The protocol is appended after a slash only when it is known.
		if (!status.version().isBlank()) lines.add(Text.t("version").copy().append(": " + status.version() + (status.protocol() == null ? "" : " / " + status.protocol())));
		// An unknown maximum is shown as ?.
		if (status.players() != null) lines.add(Text.t("players_value", status.players(), status.max() == null ? "?" : status.max()));
		if (status.ping() != null) lines.add(Component.literal(status.ping() + " ms"));
		lines.add(Text.t("auth").copy().append(": ").append(Text.t("value." + entry.meta.auth)));
		if (!status.motd().isBlank()) lines.add(Text.motd(status));
		if (!status.sampleNames().isEmpty()) lines.add(Component.literal(String.join(", ", status.sampleNames())));
		// Each metadata field is listed only when its value is not blank.
		for (Map.Entry<String, String> field : List.of(Map.entry("tags", String.join(", ", entry.meta.tags)), Map.entry("group", entry.meta.group), Map.entry("language", entry.meta.language), Map.entry("region", entry.meta.region), Map.entry("notes", entry.meta.notes))) if (!field.getValue().isBlank()) lines.add(Text.t(field.getKey()).copy().append(": " + field.getValue()));
		minecraft.gui.setScreen(new Dialogs.Info(this, Component.literal(entry.name), lines, List.of(
				new Dialogs.Action(Text.t("edit"), () -> edit(entry)), new Dialogs.Action(Text.t("copy_address"), () -> { minecraft.keyboardHandler.setClipboard(entry.address); notice = Text.s("copied"); }))));
	}

	/**
	 * Every text button is 20 px tall with a translated label and runs its action on press.
	 */
	private Button button(String key, int x, int y, int width, Runnable action) {
		return addRenderableWidget(Button.builder(Text.t(key), b -> action.run()).bounds(x, y, width, 20).build());
	}
	private void selectionButton(String key, int x, int y, int width, Runnable action) { selectedButtons.add(button(key, x, y, width, action)); }
	/**
	 * All selection buttons need a selection, and delete (index 2) also needs the entry to be
	 * saved and the tab not to be LAN. Among the context buttons, reset (5) is always on and undo
	 * (6) follows canUndo. Favorite, tags and info (0, 1, 4) need any selection, and the move
	 * buttons (2, 3) need a saved one.
	 */
	private void updateButtons() {
		Model.Entry entry = selected();
		for (Button button : selectedButtons) button.active = entry != null;
		if (selectedButtons.size() > 2) selectedButtons.get(2).active = entry != null && view().tab != Model.Tab.LAN && sourceIsSaved(entry);
		for (int i = 0; i < contextButtons.size(); i++) contextButtons.get(i).active = i == 5 || (i == 6 && services.saved.canUndo()) || (i < 5 && entry != null && (i < 2 || i == 4 || sourceIsSaved(entry)));
	}
	/**
	 * Matches by key against the saved list. A read failure counts as not saved, which disables
	 * every saved-only action.
	 */
	private boolean sourceIsSaved(Model.Entry entry) {
		try { return entry != null && services.saved.list().stream().anyMatch(s -> s.key().equals(entry.key())); } catch (IOException ex) { return false; }
	}
	/**
	 * Searches filtered, so a selection hidden by the current filter counts as no selection.
	 */
	private Model.Entry selected() { for (Model.Entry entry : filtered) if (entry.key().equals(selectedKey)) return entry; return null; }
	/**
	 * LAN gets a copy, so clearing lanEntries in tick does not change the list currently filtered.
	 */
	private List<Model.Entry> source() { return view().tab == Model.Tab.LAN ? new ArrayList<>(lanEntries) : services.entries(view().tab); }
	/**
	 * Returns early before init has created rows.
	 */
	public void rebuildRows() {
		if (rows == null) return;
		// The scroll is taken before repopulating and restored after it.
		double scroll = rows.scrollAmount();
		filtered = Query.select(source, services.statuses, view(), ClientServices.protocol());
		// With showOffline off, entries whose status, or the unknown default, reports OFFLINE are
		// dropped.
		if (!services.state.settings.showOffline) filtered = filtered.stream().filter(e -> services.statuses.getOrDefault(e.key(), Model.Status.unknown()).health() != Model.Health.OFFLINE).toList();
		// populate reselects the row matching selectedKey.
		rows.populate(filtered); rows.setScrollAmount(scroll); updateButtons();
	}
	/**
	 * Runs an action and clears the notice on success. On any exception it shows the save-failed
	 * notice and stores the message in services.error, as empty text when the exception has none;
	 * nothing is rethrown.
	 */
	private void safe(IoAction action) { try { action.run(); notice = ""; } catch (Exception ex) { notice = Text.s("save_failed"); services.error = ex.getMessage() == null ? "" : ex.getMessage(); } }
	/**
	 * Like Runnable but allowed to throw checked exceptions.
	 */
	@FunctionalInterface private interface IoAction { void run() throws Exception; }

	@Override public void tick() {
		long now = System.currentTimeMillis();
		// The revision is checked at most every 200 ms, and source and rows are reloaded only when
		// it has changed.
		if (now >= nextUpdate) { nextUpdate = now + 200; if (revision != services.revision.get()) { revision = services.revision.get(); source = source(); rebuildRows(); } }
		// A search edit is saved once 500 ms pass without another keystroke. Example: keystrokes
		// at 1000 and 1300 ms lead to a save on the first tick after 1800 ms.
		if (dirtySince != 0 && now - dirtySince > 500) { dirtySince = 0; safe(services::persist); }
		if (view().tab == Model.Tab.DISCOVER) services.discover();
		// A null result means no update. Otherwise the LAN entries are rebuilt from the full list
		// and grouped as LAN, and servers that Model.Entry rejects with IllegalArgumentException
		// are skipped.
		if (view().tab == Model.Tab.LAN && lanList != null) { List<LanServer> update = lanList.takeDirtyServers(); if (update != null) { lanEntries.clear(); for (LanServer server : update) try { Model.Entry entry = new Model.Entry(server.getMotd(), server.getAddress()); entry.meta.group = "LAN"; lanEntries.add(entry); } catch (IllegalArgumentException ignored) {} source = source(); rebuildRows(); } }
	}

	/**
	 * Draws dark header and footer bands under the widgets, then text over them. The status line
	 * prefers a notice, then a local error, and on Discover the count with the directory state.
	 */
	@Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		graphics.fill(left - 4, 0, left + area + 4, 103, 0x5e000000); graphics.fill(left - 4, listBottom, left + area + 4, height, 0x6a000000);
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		// The title is clipped to leave room for the header buttons, keeping at least 60 px.
		graphics.text(font, font.plainSubstrByWidth(title.getString(), Math.max(60, area - 330)), left, 9, -1);
		String status = Text.t("count", filtered.size(), source.size()).getString();
		if (!notice.isEmpty()) status = notice; else if (!services.error.isEmpty()) status = Text.s("local_error");
		else if (view().tab == Model.Tab.DISCOVER) status += services.state.settings.onlineDirectory ? " \u00b7 " + Text.s(services.directoryBusy ? "loading" : services.directoryPartial ? "partial" : "sources") : " \u00b7 " + Text.s("directory_off");
		// Wide viewports also show the count centred in the header.
		if (viewport > 620) graphics.text(font, Text.t("count", filtered.size(), source.size()), (width - font.width(Text.t("count", filtered.size(), source.size()))) / 2, 8, 0xffbfbfbf);
		// On other tabs a line just above the list bottom appears only for a notice or an error.
		if (view().tab == Model.Tab.DISCOVER) graphics.text(font, font.plainSubstrByWidth(status, area), left, 105, 0xffbfbfbf); else if (!notice.isEmpty() || !services.error.isEmpty()) graphics.text(font, font.plainSubstrByWidth(status, area), left, listBottom - 11, 0xffffaaaa);
		if (filtered.isEmpty()) graphics.text(font, font.plainSubstrByWidth(Text.s(view().tab == Model.Tab.LAN ? "lan_wait" : "empty"), listWidth - 12), left + 6, 132, 0xffbfbfbf);
		// The details pane is drawn only when the list is narrower than area.
		if (listWidth < area) details(graphics);
		// Collects rows that overlap the list's vertical bounds, so each frame only entries on
		// screen are handed to ping.
		List<Model.Entry> visible = new ArrayList<>(); for (Row row : rows.children()) if (row.getY() + row.getHeight() > rows.getY() && row.getY() < rows.getBottom()) visible.add(row.entry);
		services.ping(visible);
	}
	/**
	 * Draws the selection's details in the right column. Each line wraps to the column, and
	 * drawing stops before y reaches the ping graph 46 px above the list bottom.
	 */
	private void details(GuiGraphicsExtractor g) {
		int x = left + listWidth + 20, width = area - listWidth - 20, y = listTop + 8; Model.Entry entry = selected();
		if (entry == null) { g.text(font, font.plainSubstrByWidth(Text.s("select_server"), width), x, y, 0xffbfbfbf); return; }
		g.fill(x - 8, listTop, left + area, listBottom, 0x5c000000); List<Component> lines = new ArrayList<>();
		lines.add(Component.literal(entry.name)); lines.add(Component.literal(entry.address));
		Model.Status status = services.statuses.getOrDefault(entry.key(), Model.Status.unknown());
		lines.add(Text.t("health." + status.health().name().toLowerCase(Locale.ROOT))); lines.add(Component.literal(status.version()));
		if (status.players() != null) lines.add(Text.t("players_value", status.players(), status.max() == null ? "?" : status.max()));
		if (status.ping() != null) lines.add(Component.literal(status.ping() + " ms")); lines.add(Text.t("value." + entry.meta.auth));
		if (!status.motd().isBlank()) lines.add(Text.motd(status)); if (!status.sampleNames().isEmpty()) lines.add(Component.literal(String.join(", ", status.sampleNames())));
		if (!entry.meta.tags.isEmpty()) lines.add(Component.literal(String.join(", ", entry.meta.tags)));
		if (!entry.meta.group.isBlank()) lines.add(Text.t("group").copy().append(": " + entry.meta.group));
		if (!entry.meta.notes.isBlank()) lines.add(Component.literal(entry.meta.notes));
		// The break ends only the current line's wrapped parts; later lines are still visited but
		// each breaks at once.
		for (Component line : lines) { for (FormattedCharSequence sequence : font.split(line, width - 8)) { if (y > listBottom - 46) break; g.text(font, sequence, x, y, 0xffdddddd); y += 11; } y += 2; }
		g.text(font, Text.t("ping_history"), x, listBottom - 37, 0xffaaaaaa); List<Long> samples = services.history(entry.key());
		// Bars are scaled to the largest sample, up to 22 px tall and at most 32 slots across.
		// Example: samples of 50 and 100 ms give heights 11 and 22. max is at least 1, so all-zero
		// samples do not divide by zero.
		if (!samples.isEmpty()) { long max = Math.max(1, Collections.max(samples)); for (int i = 0; i < samples.size(); i++) { int bx = x + i * Math.max(1, (width - 8) / 32), h = (int) (samples.get(i) * 22 / max); g.fill(bx, listBottom - 5 - h, bx + Math.max(1, (width - 8) / 32 - 1), listBottom - 5, 0xff55aa55); } }
	}

	/**
	 * A failure to record the play only sets a notice; the connection starts either way, and
	 * serverData gets a flag saying whether the tab is LAN.
	 */
	private void connect(Model.Entry entry) { if (entry == null) return; safe(() -> services.played(entry)); ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(entry.address), services.serverData(entry, view().tab == Model.Tab.LAN), false, null); }
	/**
	 * The typed address becomes an entry named after the direct label and is connected through the
	 * same path as a list entry.
	 */
	private void direct() { minecraft.gui.setScreen(new Dialogs.Form(this, Text.t("direct"), List.of(new Dialogs.Field("address", "", 255)), "", v -> { Model.Entry entry = new Model.Entry(Text.s("direct"), v.get("address")); connect(entry); })); }

	/**
	 * The meta is deep-copied through a JSON round trip, so form edits only reach a new entry
	 * built on submit and the original stays unchanged.
	 */
	private void edit(Model.Entry existing) {
		Model.Entry source = existing == null ? new Model.Entry() : existing; boolean saved = sourceIsSaved(existing);
		Model.Meta meta = JsonStore.GSON.fromJson(JsonStore.GSON.toJson(source.meta), Model.Meta.class);
		List<Dialogs.Field> fields = List.of(new Dialogs.Field("name", source.name, 256), new Dialogs.Field("address", source.address, 255), new Dialogs.Field("tags", String.join(", ", meta.tags), 1024), new Dialogs.Field("notes", meta.notes, 4096), new Dialogs.Field("group", meta.group, 64), new Dialogs.Field("language", meta.language, 32), new Dialogs.Field("region", meta.region, 64), new Dialogs.Field("auth", meta.auth, "unknown", "online", "offline"), new Dialogs.Field("resource_packs", source.packs == null ? "ask" : source.packs, "ask", "on", "off"));
		// A blank name is rejected by throwing IllegalArgumentException. Tags are split on commas,
		// trimmed, stripped of empties and duplicates, and capped at 32.
		minecraft.gui.setScreen(new Dialogs.Form(this, Text.t(saved ? "edit" : "add"), fields, Text.s("local_note"), v -> { if (v.get("name").isBlank()) throw new IllegalArgumentException(); Model.Entry entry = new Model.Entry(v.get("name").trim(), v.get("address")); entry.meta = meta; entry.meta.tags = new ArrayList<>(Arrays.stream(v.get("tags").split(",")).map(String::trim).filter(s -> !s.isEmpty()).distinct().limit(32).toList());
			// The original key is passed only when editing a saved entry, null otherwise, and the
			// new entry's key becomes the selection.
			entry.meta.notes = v.get("notes"); entry.meta.group = v.get("group"); entry.meta.language = v.get("language"); entry.meta.region = v.get("region"); entry.meta.auth = v.get("auth"); entry.packs = v.get("resource_packs"); services.save(entry, saved ? source.key() : null); selectedKey = entry.key(); }, List.of(List.of("name", "address", "tags", "notes"), List.of("group", "language", "region", "auth", "resource_packs")), List.of(Text.t("server"), Text.t("details"))));
	}
	/**
	 * Only saved entries can be deleted, and the confirm screen returns here whichever answer is
	 * given.
	 */
	private void remove() { Model.Entry entry = selected(); if (!sourceIsSaved(entry)) return; minecraft.gui.setScreen(new ConfirmScreen(yes -> { if (yes) safe(() -> services.saved.delete(entry.key())); minecraft.gui.setScreen(this); }, Text.t("delete"), Text.t("delete_confirm", entry.name))); }

	/**
	 * Fills the form from the current filter, with empty strings for null numbers. Submit builds a
	 * fresh Filter, where online any maps to null, and rejects a minimum above the maximum.
	 */
	private void filters() {
		Model.Filter filter = view().filter;
		List<Dialogs.Field> fields = List.of(new Dialogs.Field("online", filter.online == null ? "any" : filter.online ? "online" : "offline", "any", "online", "offline"), bool("compatible", filter.compatible), new Dialogs.Field("version", filter.version, 64), new Dialogs.Field("min_players", str(filter.minPlayers), 9), new Dialogs.Field("max_players", str(filter.maxPlayers), 9), new Dialogs.Field("max_ping", str(filter.maxPing), 9), bool("not_empty", filter.notEmpty), bool("not_full", filter.notFull), bool("favorites_only", filter.favorites), new Dialogs.Field("tags", filter.tags, 1024), new Dialogs.Field("group", filter.group, 64), new Dialogs.Field("language", filter.language, 32), new Dialogs.Field("region", filter.region, 64), new Dialogs.Field("auth", filter.auth, "any", "unknown", "online", "offline"));
		// maxPing is kept as a long, widened from the bounded integer.
		minecraft.gui.setScreen(new Dialogs.Form(this, Text.t("filters"), fields, Text.s("and_filters"), v -> { Model.Filter next = new Model.Filter(); next.online = v.get("online").equals("any") ? null : v.get("online").equals("online"); next.compatible = on(v, "compatible"); next.version = v.get("version"); next.minPlayers = number(v.get("min_players")); next.maxPlayers = number(v.get("max_players")); var ping = number(v.get("max_ping")); next.maxPing = ping == null ? null : (long) ping; if (next.minPlayers != null && next.maxPlayers != null && next.minPlayers > next.maxPlayers) throw new IllegalArgumentException(); next.notEmpty = on(v, "not_empty"); next.notFull = on(v, "not_full"); next.favorites = on(v, "favorites_only"); next.tags = v.get("tags"); next.group = v.get("group"); next.language = v.get("language"); next.region = v.get("region"); next.auth = v.get("auth"); view().filter = next; services.persist(); },
			List.of(List.of("online", "compatible", "not_empty", "not_full", "favorites_only", "auth"), List.of("min_players", "max_players", "max_ping", "version"), List.of("tags", "language", "region", "group")), List.of(Text.t("status"), Text.t("values"), Text.t("tags_region"))));
	}
	private static String str(Object value) { return value == null ? "" : value.toString(); }
	/**
	 * Blank means no limit and gives null. Otherwise the text must parse and lie between 0 and
	 * 1,000,000 or the form is rejected. Example: 42 gives 42, while -1 and 2000000 throw
	 * IllegalArgumentException and abc throws NumberFormatException.
	 */
	private static Integer number(String value) { if (value.isBlank()) return null; int parsed = Integer.parseInt(value); if (parsed < 0 || parsed > 1_000_000) throw new IllegalArgumentException(); return parsed; }
	/**
	 * Toggle fields carry the strings on and off.
	 */
	private static boolean on(Map<String, String> values, String key) { return values.get(key).equals("on"); }
	private static Dialogs.Field bool(String key, boolean value) { return new Dialogs.Field(key, value ? "on" : "off", "off", "on"); }

	/**
	 * Menu with every sort; choosing one keeps the current direction.
	 */
	private void sorts() { List<Dialogs.Action> actions = new ArrayList<>(); for (Model.Sort sort : Model.Sort.values()) actions.add(new Dialogs.Action(Text.t("sort." + sort.name().toLowerCase(Locale.ROOT)), () -> { view().sort = sort; safe(services::persist); minecraft.gui.setScreen(this); })); minecraft.gui.setScreen(new Dialogs.Menu(this, Text.t("sort"), actions, Text.t("unknown_last"))); }
	/**
	 * Both numbers are required. settings.sanitize runs on the new values before they are saved
	 * and configurePings is called.
	 */
	private void settings() { var settings = services.state.settings; List<Dialogs.Field> fields = List.of(bool("enabled", settings.enabled), bool("online_directory", settings.onlineDirectory), bool("show_offline", settings.showOffline), new Dialogs.Field("refresh_seconds", str(settings.refreshSeconds), 4), new Dialogs.Field("concurrent_pings", str(settings.concurrentPings), 2)); minecraft.gui.setScreen(new Dialogs.Form(this, Text.t("settings"), fields, Text.s("directory_privacy"), v -> { settings.enabled = on(v, "enabled"); settings.onlineDirectory = on(v, "online_directory"); settings.showOffline = on(v, "show_offline"); Integer refresh = number(v.get("refresh_seconds")), pings = number(v.get("concurrent_pings")); if (refresh == null || pings == null) throw new IllegalArgumentException(); settings.refreshSeconds = refresh; settings.concurrentPings = pings; settings.sanitize(); services.persist(); services.configurePings(); })); }
	/**
	 * A profile is a JSON-round-trip copy of the view, both when saved and when loaded, so later
	 * view changes do not alter a stored profile. A blank name is rejected, and the key set is
	 * copied before the menu is built.
	 */
	private void profiles() { List<Dialogs.Action> actions = new ArrayList<>(); actions.add(new Dialogs.Action(Text.t("save_profile"), () -> minecraft.gui.setScreen(new Dialogs.Form(this, Text.t("save_profile"), List.of(new Dialogs.Field("profile_name", "", 48)), "", v -> { String name = v.get("profile_name").trim(); if (name.isEmpty()) throw new IllegalArgumentException(); services.state.presets.put(name, JsonStore.GSON.fromJson(JsonStore.GSON.toJson(view()), Model.View.class)); services.persist(); })))); for (String name : new ArrayList<>(services.state.presets.keySet())) actions.add(new Dialogs.Action(Component.literal(name), () -> minecraft.gui.setScreen(new Dialogs.Menu(this, Component.literal(name), List.of(new Dialogs.Action(Text.t("load_profile"), () -> { services.state.view = JsonStore.GSON.fromJson(JsonStore.GSON.toJson(services.state.presets.get(name)), Model.View.class); safe(services::persist); minecraft.gui.setScreen(this); }), new Dialogs.Action(Text.t("delete_profile"), () -> { services.state.presets.remove(name); safe(services::persist); minecraft.gui.setScreen(this); })), null)))); minecraft.gui.setScreen(new Dialogs.Menu(this, Text.t("profiles"), actions, null)); }
	/**
	 * Move entries appear only for a saved selection and undo only when canUndo holds. Move sets
	 * sort to CUSTOM, as the context buttons do.
	 */
	private void more() {
		List<Dialogs.Action> actions = new ArrayList<>(); Model.Entry entry = selected();
		actions.add(new Dialogs.Action(Text.t("sort"), this::sorts)); actions.add(new Dialogs.Action(Text.t("profiles"), this::profiles));
		for (String kind : List.of("import_json", "import_nbt", "export_json", "export_nbt")) actions.add(new Dialogs.Action(Text.t(kind), () -> transfer(kind)));
		actions.add(new Dialogs.Action(Text.t("reset_filters"), () -> { view().filter = new Model.Filter(); view().search = ""; safe(services::persist); minecraft.gui.setScreen(this); }));
		if (sourceIsSaved(entry)) for (int direction : new int[]{-1, 1}) actions.add(new Dialogs.Action(Text.t(direction < 0 ? "move_up" : "move_down"), () -> { safe(() -> services.saved.move(entry.key(), direction)); view().sort = Model.Sort.CUSTOM; safe(services::persist); minecraft.gui.setScreen(this); }));
		if (services.saved.canUndo()) actions.add(new Dialogs.Action(Text.t("undo"), () -> { safe(services.saved::undo); minecraft.gui.setScreen(this); }));
		if (entry != null) actions.add(new Dialogs.Action(Text.t("copy_address"), () -> { minecraft.keyboardHandler.setClipboard(entry.address); notice = Text.s("copied"); minecraft.gui.setScreen(this); }));
		actions.add(new Dialogs.Action(Text.t("feedback"), this::feedback));
		actions.add(new Dialogs.Action(Text.t("website"), () -> ConfirmLinkScreen.confirmLinkNow(this, URI.create("https://server-browser.example/"))));
		minecraft.gui.setScreen(new Dialogs.Menu(this, Text.t("more"), actions, null));
	}

	/**
	 * The address is prefilled from the selection. A blank message is rejected; otherwise a draft
	 * is stored through services and a notice confirms it.
	 */
	private void feedback() {
		Model.Entry entry = selected();
		minecraft.gui.setScreen(new Dialogs.Form(this, Text.t("feedback"), List.of(new Dialogs.Field("category", "feedback", "feedback", "server"), new Dialogs.Field("message", "", 4096), new Dialogs.Field("address", entry == null ? "" : entry.address, 255)), Text.s("mail_unconfigured"), values -> { if (values.get("message").isBlank()) throw new IllegalArgumentException(); services.draft(values.get("category"), values.get("message"), values.get("address")); notice = Text.s("draft_saved"); }));
	}

	/**
	 * Exports suggest a timestamped path in the exports folder under services.home, and imports
	 * start empty. The entered path is made absolute and normalised, and an existing export target
	 * asks before overwriting.
	 */
	private void transfer(String kind) {
		boolean export = kind.startsWith("export");
		String value = export ? services.home.resolve("exports/server-browser-" + System.currentTimeMillis() + (kind.endsWith("json") ? ".json" : ".dat")).toAbsolutePath().toString() : "";
		// Without a confirm screen the action runs straight in the form callback, so its
		// exceptions reach the form rather than safe.
		minecraft.gui.setScreen(new Dialogs.Form(this, Text.t(kind), List.of(new Dialogs.Field("file_path", value, 4096)), Text.s("transfer_note"), values -> { Path path = Path.of(values.get("file_path")).toAbsolutePath().normalize(); if (values.get("file_path").isBlank()) throw new IllegalArgumentException(); if (export) Transfers.destination(services, path); IoAction action = () -> { switch (kind) { case "import_json" -> Transfers.importJson(services, path); case "import_nbt" -> Transfers.importNbt(services, path); case "export_json" -> Transfers.exportJson(services, path); case "export_nbt" -> Transfers.exportNbt(services, path); } notice = Text.s(export ? "export_done" : "import_done"); }; if (export && Files.exists(path)) minecraft.gui.setScreen(new ConfirmScreen(yes -> { if (yes) safe(action); minecraft.gui.setScreen(this); }, Text.t("overwrite"), Component.literal(path.toString()))); else action.run(); }));
	}

	/**
	 * Returns early if a detector already exists, so there is at most one. It runs as a daemon
	 * thread, which does not hold the JVM open. An IOException only sets the LAN error notice.
	 */
	private void startLan() {
		if (lanDetector != null) return;
		try {
			lanList = new LanServerDetection.LanServerList();
			lanDetector = new LanServerDetection.LanServerDetector(lanList);
			lanDetector.setDaemon(true);
			lanDetector.start();
		} catch (IOException ex) { notice = Text.s("lan_error"); }
	}

	/**
	 * Interrupts the detector and drops the list, so tick no longer reads LAN updates.
	 */
	private void stopLan() {
		if (lanDetector != null) { lanDetector.interrupt(); lanDetector = null; lanList = null; }
	}

	/**
	 * Stops LAN discovery, writes a pending search save, and closes every cached favicon texture.
	 */
	public void removed() {
		stopLan(); if (dirtySince != 0) { dirtySince = 0; safe(services::persist); }
		for (FaviconTexture icon : icons.values()) icon.close(); icons.clear(); iconData.clear();
	}

	@Override public void onClose() { minecraft.gui.setScreen(parent); }
	/**
	 * A confirmation key connects to the selection unless the search box has focus.
	 */
	@Override public boolean keyPressed(KeyEvent event) {
		if (event.isConfirmation() && !search.isFocused() && selected() != null) { connect(selected()); return true; }
		return super.keyPressed(event);
	}

	/**
	 * Returns the cached texture for the entry's key, creating one when missing and evicting the
	 * least recently used entry beyond 128. Icon data comes from the live status, or from the
	 * entry when the status has none, and is decoded only when it differs from the last string
	 * handled.
	 */
	private FaviconTexture icon(Model.Entry entry, Model.Status status) {
		FaviconTexture texture = icons.get(entry.key());
		if (texture == null) {
			texture = FaviconTexture.forServer(minecraft.getTextureManager(), entry.key()); icons.put(entry.key(), texture);
			// access-ordered map: the first key is the least recently used icon
			if (icons.size() > 128) { String first = icons.keySet().iterator().next(); icons.remove(first).close(); iconData.remove(first); }
		}
		String data = status.icon() == null ? entry.icon : status.icon();
		if (data != null && !data.equals(iconData.get(entry.key()))) {
			try {
				NativeImage image = NativeImage.read(Base64.getDecoder().decode(data));
				// Only 64 by 64 images are uploaded; any other size is closed.
				if (image.getWidth() == 64 && image.getHeight() == 64) texture.upload(image); else image.close();
				// The string is recorded on success and on failure, so bad data is not decoded
				// again every frame.
				iconData.put(entry.key(), data);
			} catch (Exception ignored) { iconData.put(entry.key(), data); }
		}
		return texture;
	}
	/**
	 * Selection list whose selection is copied into selectedKey.
	 */
	private final class Rows extends ObjectSelectionList<Row> {
		Rows(Minecraft mc, int width, int height, int y, int rowHeight) { super(mc, width, height, y, rowHeight); }
		/**
		 * Clears and refills the rows, reselecting the one whose key matches selectedKey.
		 */
		void populate(List<Model.Entry> entries) { clearEntries(); for (Model.Entry entry : entries) { Row row = new Row(entry); addEntry(row); if (entry.key().equals(selectedKey)) setSelected(row); } }
		@Override public int getRowWidth() { return getWidth() - 8; }
		@Override protected void extractListBackground(GuiGraphicsExtractor graphics) {}
		@Override protected void extractListSeparators(GuiGraphicsExtractor graphics) {}
		/**
		 * A null selection leaves selectedKey unchanged.
		 */
		@Override public void setSelected(Row entry) { super.setSelected(entry); if (entry != null) selectedKey = entry.entry.key(); updateButtons(); }
	}
	private final class Row extends ObjectSelectionList.Entry<Row> {
		/**
		 * lastClick is used to detect a double click within 250 ms.
		 */
		final Model.Entry entry; private long lastClick; Row(Model.Entry entry) { this.entry = entry; }
		@Override public Component getNarration() { Model.Status status = services.statuses.getOrDefault(entry.key(), Model.Status.unknown()); return Component.literal(entry.name + ", " + entry.address + ", ").append(Text.t("health." + status.health().name().toLowerCase(Locale.ROOT))); }
		/**
		 * Draws the icon at 8,8, then the name and the players and ping on the first line. Below
		 * that come up to two motd or address lines and a metadata line at y + 43, green when
		 * compatible.
		 */
		@Override public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float delta) {
			int x = getContentX(), y = getContentY(), w = getContentWidth(); Model.Status status = services.statuses.getOrDefault(entry.key(), Model.Status.unknown());
			g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight() - 4, rows.getSelected() == this ? 0x70000000 : hovered ? 0x50000000 : 0x26000000);
			if (rows.getSelected() == this) g.outline(getX(), getY(), getWidth(), getHeight() - 4, 0xffe1e1e1);
			g.blit(RenderPipelines.GUI_TEXTURED, icon(entry, status).textureLocation(), x + 8, y + 8, 0, 0, 32, 32, 32, 32);
			// Online servers show players/max and ping, with ? for unknown values; any other
			// health shows its label.
			String players = status.health() == Model.Health.ONLINE ? (status.players() == null ? "?" : status.players()) + "/" + (status.max() == null ? "?" : status.max()) + "  " + (status.ping() == null ? "?" : status.ping()) + " ms" : Text.s("health." + status.health().name().toLowerCase(Locale.ROOT));
			int playersWidth = font.width(players);
			// The name gets the remaining width, but never less than 40 px.
			int titleWidth = Math.max(40, w - 64 - playersWidth);
			g.text(font, font.plainSubstrByWidth(entry.name, titleWidth), x + 48, y + 2, -1);
			g.text(font, players, getContentRight() - playersWidth - 18, y + 2, status.health() == Model.Health.OFFLINE ? 0xffff5555 : 0xffaaaaaa);
			g.text(font, entry.meta.favorite ? "\u2605" : "\u2606", getContentRight() - 10, y + 2, entry.meta.favorite ? 0xffffaa00 : 0xff707070);
			Component detail = status.motd().isBlank() ? Component.literal(entry.address) : Text.motd(status); int line = 0;
			// Stops after two wrapped lines. line is incremented in the check, so the y offset
			// uses line - 1.
			for (FormattedCharSequence sequence : font.split(detail, w - 56)) { if (line++ >= 2) break; g.text(font, sequence, x + 48, y + 15 + (line - 1) * 11, 0xffaaaaaa); }
			String meta = (status.version().isBlank() ? "" : status.version() + " \u00b7 " + (status.compatible(ClientServices.protocol()) ? Text.s("compatible_short") : Text.s("incompatible")) + " \u00b7 ") + entry.address + (entry.meta.group.isBlank() ? "" : " \u00b7 " + entry.meta.group) + (entry.meta.tags.isEmpty() ? "" : " \u00b7 " + String.join(" \u00b7 ", entry.meta.tags));
			g.text(font, font.plainSubstrByWidth(meta, w - 56), x + 48, y + 43, status.compatible(ClientServices.protocol()) ? 0xff55ff55 : 0xff909090);
			// Notes in the tooltip are cut to 120 characters.
			if (hovered) g.setTooltipForNextFrame(Component.literal(entry.name + " \u00b7 " + entry.address + (entry.meta.notes.isBlank() ? "" : " \u00b7 " + entry.meta.notes.substring(0, Math.min(120, entry.meta.notes.length())))), mouseX, mouseY);
		}
		/**
		 * Handles the left button only and selects and focuses the row. A click in the top-right
		 * 16 px corner calls services.favorite instead of counting toward a double click.
		 */
		@Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			if (event.button() != 0) return false; rows.setSelected(this); rows.setFocused(this);
			if (event.x() >= getContentRight() - 16 && event.y() < getContentY() + 16) { safe(() -> services.favorite(entry)); rebuildRows(); return true; }
			// A second click within 250 ms connects. Example: clicks at 1000 and 1200 ms connect,
			// while clicks at 1000 and 1300 ms do not.
			long now = System.currentTimeMillis(); if (now - lastClick < 250) connect(entry); lastClick = now; return true;
		}
	}
}
