// Stand-in of the game's text field: focused by a click, typing appends, Backspace deletes, a
// maximum length, a hint, and a responder told of every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); this.font = font; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; if (value.length() > maxLength) setValue(value); }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public String getValue() { return value; }
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return event.button() == 0; }
    /**
     * Only characters below space are refused here; the game's text field also refuses the section
     * sign and the DEL character.
     */
    @Override public boolean charTyped(char c) { if (c < ' ' || value.length() >= maxLength) return false; setValue(value + c); return true; }
    @Override public boolean keyPressed(KeyEvent event) { if (event.key() != KeyEvent.BACKSPACE || value.isEmpty()) return false; setValue(value.substring(0, value.length() - 1)); return true; }
    @Override public String describe() { return "\"" + value + "\"" + (value.isEmpty() && hint != null ? " hint " + hint.getString() : ""); }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xffffffff : 0xffa0a0a0);
        graphics.text(font, font.plainSubstrByWidth(value.isEmpty() && hint != null ? hint.getString() : value, width - 8), x + 4, y + 6, 0xffe0e0e0);
    }
}
