// Stand-in of the game's widget base: bounds, label, active and focused state, input hooks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    protected Component message;
    public boolean active = true, visible = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) { this.x = x; this.y = y; this.width = width; this.height = height; this.message = message; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getBottom() { return y + height; }
    public void setX(int x) { this.x = x; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    /**
     * Checks only visible, while the game's widget also requires active, so an inactive widget
     * still counts as hovered here.
     */
    public boolean isMouseOver(double mx, double my) { return visible && mx >= x && my >= y && mx < x + width && my < y + height; }
    /**
     * Ignores every click, where the game's widget calls its onClick for a click inside an active,
     * visible widget.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    public boolean keyPressed(KeyEvent event) { return false; }
    public boolean charTyped(char c) { return false; }
    /** What the console prints for this widget. */
    public String describe() { return message.getString(); }
    public abstract void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);
}
