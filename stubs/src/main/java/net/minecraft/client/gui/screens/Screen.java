// Stand-in of the game's screen: laid out by init on every open and resize, widgets drawn and
// clicked in order, Escape closes, Tab moves the focus, other keys go to the focused widget.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }
    public Component getTitle() { return title; }
    public final void init(Minecraft minecraft, int width, int height) { this.minecraft = minecraft; this.font = minecraft.font; resize(width, height); }
    public void resize(int width, int height) { this.width = width; this.height = height; rebuildWidgets(); }
    protected void init() {}
    protected void rebuildWidgets() { widgets.clear(); focused = null; init(); }
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }
    public List<AbstractWidget> children() { return widgets; }
    public void tick() {}
    public void removed() {}
    public void onClose() { minecraft.gui.setScreen(null); }
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) { for (AbstractWidget widget : List.copyOf(widgets)) if (widget.visible) widget.extractRenderState(graphics, mouseX, mouseY, delta); }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widgets.contains(widget) ? widget : null;
        if (focused != null) focused.setFocused(true);
    }
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(widgets)) if (widget.isMouseOver(event.x(), event.y()) && widget.mouseClicked(event, doubleClick)) { setFocused(widget); return true; }
        return false;
    }
    public boolean charTyped(char c) { return focused != null && focused.charTyped(c); }
    public boolean keyPressed(KeyEvent event) {
        // Escape closes the screen every time in this stub, while the game first asks the screen's
        // shouldCloseOnEsc.
        if (event.key() == KeyEvent.ESCAPE) { onClose(); return true; }
        // Tab only moves the focus forward here and ignores Shift; in the game, Shift+Tab moves it
        // backward.
        if (event.key() == KeyEvent.TAB && !widgets.isEmpty()) { setFocused(widgets.get((widgets.indexOf(focused) + 1) % widgets.size())); return true; }
        return focused != null && focused.keyPressed(event);
    }
}
