// Stand-in of the game's scrolling list of rows: rows laid out from the list's y, item height and
// scroll; a click reaches the row under it; one selected row.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private final List<E> children = new ArrayList<>();
    private final int itemHeight;
    private double scroll;
    private E selected;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) { super(0, y, width, height, Component.empty()); this.itemHeight = itemHeight; }
    public List<E> children() { return children; }
    public int addEntry(E entry) { entry.list = this; children.add(entry); return children.size() - 1; }
    protected void clearEntries() { children.clear(); selected = null; }
    public E getSelected() { return selected; }
    public void setSelected(E entry) { selected = entry; }
    /**
     * Only marks the list focused and leaves the selection alone, unlike the game's list, whose
     * setFocused also selects that row, so a click here changes no selected row.
     */
    public void setFocused(E entry) { setFocused(entry != null); }
    public int getRowWidth() { return 220; }
    public int getRowLeft() { return x + width / 2 - getRowWidth() / 2; }
    public double scrollAmount() { return scroll; }
    public void setScrollAmount(double amount) { scroll = Math.max(0, Math.min(amount, Math.max(0, children.size() * itemHeight + 4 - height))); }
    protected void extractListBackground(GuiGraphicsExtractor graphics) { graphics.fill(x, y, x + width, getBottom(), 0x80000000); }
    protected void extractListSeparators(GuiGraphicsExtractor graphics) { graphics.fill(x, y, x + width, y + 1, 0xff000000); }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Tries rows for any mouse button, with no scrollbar handling, where the game's list drags
        // its scrollbar and checks the button first.
        for (E entry : List.copyOf(children))
            if (event.y() >= Math.max(y, entry.getY()) && event.y() < Math.min(getBottom(), entry.getY() + itemHeight) && event.x() >= entry.getX() && event.x() < entry.getX() + entry.getWidth() && entry.mouseClicked(event, doubleClick)) { setFocused(entry); return true; }
        return false;
    }
    @Override public String describe() { return children.size() + " rows, scroll " + (int) scroll; }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractListBackground(graphics);
        // Draws each row that is even partly inside the list whole, with no clipping at the edges
        // as the game's list does, and draws no scrollbar.
        for (E entry : List.copyOf(children))
            if (entry.getY() + itemHeight > y && entry.getY() < getBottom()) entry.extractContent(graphics, mouseX, mouseY, mouseX >= entry.getX() && mouseX < entry.getX() + entry.getWidth() && mouseY >= entry.getY() && mouseY < entry.getY() + itemHeight, delta);
        extractListSeparators(graphics);
    }

    public abstract static class Entry<E extends Entry<E>> {
        ObjectSelectionList<E> list;
        public int getX() { return list.getRowLeft(); }
        public int getY() { return list.y + 4 + list.children.indexOf(this) * list.itemHeight - (int) list.scroll; }
        public int getWidth() { return list.getRowWidth(); }
        public int getHeight() { return list.itemHeight; }
        public int getContentX() { return getX() + 2; }
        public int getContentY() { return getY() + 2; }
        public int getContentWidth() { return getWidth() - 4; }
        public int getContentRight() { return getContentX() + getContentWidth(); }
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
        public abstract Component getNarration();
        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta);
    }
}
