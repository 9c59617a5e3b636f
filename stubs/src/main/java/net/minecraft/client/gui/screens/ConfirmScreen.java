// Stand-in of the game's yes/no question: each button hands its answer to the callback.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) { super(title); this.callback = callback; this.message = message; }
    @Override protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Yes"), b -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("No"), b -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.text(font, title, (width - font.width(title)) / 2, 70, 0xffffffff);
        // Draws the message as one line with no wrapping, where the game's confirm screen wraps it
        // over several lines.
        graphics.text(font, message, (width - font.width(message)) / 2, 90, 0xffffffff);
    }
}
