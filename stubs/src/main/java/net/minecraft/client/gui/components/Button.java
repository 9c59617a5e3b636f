// Stand-in of the game's button: pressed by a left click or Enter, only while active.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    @FunctionalInterface public interface OnPress { void onPress(Button button); }
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) { super(x, y, width, height, message); this.onPress = onPress; }
    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public void onPress() { if (active) onPress.onPress(this); }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { if (!active || event.button() != 0) return false; onPress(); return true; }
    @Override public boolean keyPressed(KeyEvent event) { if (!active || !event.isConfirmation()) return false; onPress(); return true; }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(x, y, x + width, y + height, active ? 0xff6f6f6f : 0xff2f2f2f);
        // The label is drawn left-aligned at x + 4 in this stub, while the game centers a button's
        // message within its bounds.
        graphics.text(net.minecraft.client.Minecraft.getInstance().font, message, x + 4, y + 6, active ? 0xffffffff : 0xffa0a0a0);
    }

    public static final class Builder {
        private final Component message; private final OnPress onPress; private int x, y, width = 150, height = 20;
        private Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder bounds(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        public Button build() { return new Button(x, y, width, height, message, onPress); }
    }
}
