/*
 * Three screens share one pattern: init works out a centred column of capped width, adds widgets
 * for the current state, and onClose returns to the stored parent. Info shows wrapped text with a
 * row of action buttons. Form edits string values through text boxes or cycling choice buttons and
 * hands them to a Save callback. Menu pages through action buttons. Form and Menu keep their page
 * in fields and call rebuildWidgets to rerun init, so typed values must live outside the widgets
 * to survive.
 */
package io.github.bridefen.serverbrowser.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class Dialogs {
	private Dialogs() {}
	/**
	 * Only text boxes use max; the varargs constructor makes a choice field whose value cycles
	 * through the given choices.
	 */
	public record Field(String key, String value, int max, List<String> choices) { public Field(String key, String value, int max) { this(key, value, max, List.of()); } public Field(String key, String value, String... choices) { this(key, value, 128, List.of(choices)); } }
	/**
	 * Receives every field's value, not just the visible page or group; an
	 * IllegalArgumentException shows the invalid-value message, any other exception the
	 * save-failed one.
	 */
	@FunctionalInterface public interface Save { void save(Map<String, String> values) throws Exception; }
	public record Action(Component label, Runnable run) {}
	public static final class Info extends Screen {
		private final Screen parent;
		private final List<Component> content;
		private final List<Action> actions;
		public Info(Screen parent, Component title, List<Component> content, List<Action> actions) { super(title); this.parent = parent; this.content = content; this.actions = actions; }
		protected void init() {
			// The column is at most 480 wide with a 12-pixel margin; at width 400, area is 376 and
			// left is 12.
			int area = Math.min(480, width - 24);
			int left = (width - area) / 2;
			class Lines extends ObjectSelectionList<Line> {
				/**
				 * Each block is wrapped to area - 32 and followed by an empty row so blocks read
				 * as paragraphs; 106 pixels stay free below for the buttons, and the list is never
				 * shorter than 20.
				 */
				Lines() { super(Info.this.minecraft, area, Math.max(20, Info.this.height - 106), 34, 13); for (Component block : Info.this.content) { for (FormattedCharSequence line : Info.this.font.split(block, area - 32)) addEntry(new Line(line, block)); addEntry(new Line(FormattedCharSequence.EMPTY, Component.empty())); } }
				public int getRowWidth() { return getWidth() - 16; }
				protected void extractListBackground(GuiGraphicsExtractor g) {}
				protected void extractListSeparators(GuiGraphicsExtractor g) {}
			}
			Lines list = addRenderableWidget(new Lines());
			list.setX(left);
			// Buttons share the row with 4-pixel gaps, so three actions in 376 are (376 - 8) / 3 =
			// 122 wide; Math.max keeps an empty list from dividing by zero.
			int bw = (area - 4 * Math.max(0, actions.size() - 1)) / Math.max(1, actions.size());
			for (int i = 0; i < actions.size(); i++) { Action action = actions.get(i); addRenderableWidget(Button.builder(action.label(), b -> action.run().run()).bounds(left + i * (bw + 4), height - 53, bw, 20).build()); }
			addRenderableWidget(Button.builder(Text.t("back"), b -> onClose()).bounds(left, height - 28, area, 20).build());
		}
		private final class Line extends ObjectSelectionList.Entry<Line> { private final FormattedCharSequence text; private final Component narration; Line(FormattedCharSequence text, Component narration) { this.text = text; this.narration = narration; } public Component getNarration() { return narration; } public void extractContent(GuiGraphicsExtractor g, int mx, int my, boolean hovered, float dt) { g.text(Info.this.font, text, getContentX() + 4, getContentY() + 2, 0xffdddddd); } }
		public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) { super.extractRenderState(g, mx, my, dt); g.text(font, font.plainSubstrByWidth(title.getString(), width - 24), 12, 12, 0xffffffff); }
		public void onClose() { minecraft.gui.setScreen(parent); }
	}
	public static final class Form extends Screen {
		/**
		 * values is filled in field order by the constructor and holds every edit, so edits
		 * survive page turns, group switches and resizes.
		 */
		private final Screen parent; private final List<Field> fields; private final Map<String, String> values = new LinkedHashMap<>(); private final Save save; private final String note;
		/**
		 * group indexes both groups and groupNames, so groupNames needs an entry for every group.
		 */
		private int page, perPage, left, area, group, firstY; private final List<List<String>> groups; private final List<Component> groupNames; private List<Field> currentFields; private String error = "";
		public Form(Screen parent, Component title, List<Field> fields, String note, Save save) { this(parent, title, fields, note, save, List.of(), List.of()); }
		public Form(Screen parent, Component title, List<Field> fields, String note, Save save, List<List<String>> groups, List<Component> groupNames) { super(title); this.parent = parent; this.fields = fields; this.save = save; this.note = note; this.groups = groups; this.groupNames = groupNames; for (Field f : fields) values.put(f.key(), f.value()); }
		private final List<String> visibleKeys = new ArrayList<>();
		protected void init() {
			// Keys of the fields on screen, in widget order; init reruns on each rebuild, so the
			// list is emptied first.
			visibleKeys.clear();
			// Each field takes 34 pixels and a tab row moves the first to y 57; at height 240
			// without groups, (240 - 40 - 74) / 34 gives 3 fields per page.
			area = Math.min(360, width - 24); left = (width - area) / 2; firstY = groups.isEmpty() ? 40 : 57; perPage = Math.max(1, (height - firstY - 74) / 34);
			// With groups, only the fields listed in the selected group show, ordered by their
			// position in that group's key list.
			currentFields = groups.isEmpty() ? fields : fields.stream().filter(f -> groups.get(group).contains(f.key())).sorted(Comparator.comparingInt(f -> groups.get(group).indexOf(f.key()))).toList();
			if (!groups.isEmpty()) {
				int tw = (area - 4 * (groups.size() - 1)) / groups.size();
				// Switching tab resets to the first page, since the old page may not exist in the
				// new group.
				for (int i = 0; i < groups.size(); i++) { int selected = i; addRenderableWidget(Button.builder(groupNames.get(i), b -> { group = selected; page = 0; rebuildWidgets(); }).bounds(left + i * (tw + 4), 25, tw, 20).build()); }
			}
			int pages = Math.max(1, (currentFields.size() + perPage - 1) / perPage);
			// Clamps a page left from a bigger screen; 7 fields at 3 per page give (7 + 2) / 3 = 3
			// pages, so page stays within 0 to 2.
			page = Math.min(page, pages - 1);
			for (int i = page * perPage; i < Math.min(currentFields.size(), (page + 1) * perPage); i++) {
				Field f = currentFields.get(i); int y = firstY + (i - page * perPage) * 34; visibleKeys.add(f.key());
				// Text boxes write each keystroke into values; choice buttons step to the next
				// choice and wrap, and a value not among the choices gives index -1 and so lands
				// on the first.
				if (f.choices().isEmpty()) { EditBox edit = addRenderableWidget(new EditBox(font, left, y, area, 20, Text.t(f.key()))); edit.setMaxLength(f.max()); edit.setValue(values.get(f.key())); edit.setResponder(v -> values.put(f.key(), v)); }
				else { Button option = Button.builder(choice(f.key(), values.get(f.key())), b -> { int n = f.choices().indexOf(values.get(f.key())); String value = f.choices().get((n + 1) % f.choices().size()); values.put(f.key(), value); b.setMessage(choice(f.key(), value)); }).bounds(left, y, area, 20).build(); addRenderableWidget(option); }
			}
			if (pages > 1) {
				addRenderableWidget(Button.builder(Component.literal("←"), b -> { page--; rebuildWidgets(); }).bounds(left, height - 54, 50, 20).build()).active = page > 0;
				addRenderableWidget(Button.builder(Component.literal("→"), b -> { page++; rebuildWidgets(); }).bounds(left + area - 50, height - 54, 50, 20).build()).active = page < pages - 1;
			}
			// The map is passed read-only; the screen returns to parent only if the callback has
			// not opened another screen, and on failure stays open with the error.
			addRenderableWidget(Button.builder(Text.t("save"), b -> { try { save.save(Collections.unmodifiableMap(values)); if (minecraft.gui.screen() == this) minecraft.gui.setScreen(parent); } catch (Exception ex) { error = ex instanceof IllegalArgumentException ? Text.s("invalid_value") : Text.s("save_failed"); } }).bounds(left, height - 28, area / 2 - 2, 20).build());
			addRenderableWidget(Button.builder(Text.t("cancel"), b -> onClose()).bounds(left + area / 2 + 2, height - 28, area / 2 - 2, 20).build());
		}
		private Component choice(String key, String value) { return Text.t(key).copy().append(": ").append(Text.t("value." + value)); }
		public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
			super.extractRenderState(g, mx, my, dt); g.text(font, title, 12, 9, 0xffffffff);
			// Labels are drawn 10 pixels above their widgets, on the same 34-pixel spacing as
			// init.
			for (int i = 0; i < visibleKeys.size(); i++) { g.text(font, Text.t(visibleKeys.get(i)), left, firstY - 10 + i * 34, 0xffbfbfbf); }
			// An error replaces the note and is drawn red; either is cut to the column width.
			String m = error.isEmpty() ? note : error; if (!m.isEmpty()) g.text(font, font.plainSubstrByWidth(m, area), left, height - 72, error.isEmpty() ? 0xffbfbfbf : 0xffff5555);
			// The counter appears only when fields overflow one page, using the same ceiling
			// division as init.
			if (currentFields.size() > perPage) { String p = (page + 1) + " / " + ((currentFields.size() + perPage - 1) / perPage); g.text(font, p, (width - font.width(p)) / 2, height - 48, 0xffbfbfbf); }
		}
		public void onClose() { minecraft.gui.setScreen(parent); }
	}
	public static final class Menu extends Screen {
		private final Screen parent; private final List<Action> actions; private int page, perPage; private final Component description;
		public Menu(Screen parent, Component title, List<Action> actions, Component description) { super(title); this.parent = parent; this.actions = actions; this.description = description; }
		protected void init() {
			// Buttons take 25 pixels each from y 51, with 112 pixels kept for header and footer;
			// at height 240 that is (240 - 112) / 25 = 5 per page.
			int area = Math.min(330, width - 24), left = (width - area) / 2; perPage = Math.max(1, (height - 112) / 25); int pages = Math.max(1, (actions.size() + perPage - 1) / perPage); page = Math.min(page, pages - 1);
			for (int i = page * perPage; i < Math.min(actions.size(), (page + 1) * perPage); i++) { Action a = actions.get(i); addRenderableWidget(Button.builder(a.label(), b -> a.run().run()).bounds(left, 51 + (i - page * perPage) * 25, area, 20).build()); }
			if (pages > 1) {
				addRenderableWidget(Button.builder(Component.literal("←"), b -> { page--; rebuildWidgets(); }).bounds(left, height - 53, 50, 20).build()).active = page > 0;
				addRenderableWidget(Button.builder(Component.literal("→"), b -> { page++; rebuildWidgets(); }).bounds(left + area - 50, height - 53, 50, 20).build()).active = page < pages - 1;
			}
			addRenderableWidget(Button.builder(Text.t("back"), b -> onClose()).bounds(left, height - 28, area, 20).build());
		}
		public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
			super.extractRenderState(g, mx, my, dt);
			g.text(font, title, (width - font.width(title)) / 2, 12, 0xffffffff);
			if (description != null) { String line = font.plainSubstrByWidth(description.getString(), width - 24); g.text(font, line, (width - font.width(line)) / 2, 31, 0xffbfbfbf); }
		}
		public void onClose() { minecraft.gui.setScreen(parent); }
	}
}
