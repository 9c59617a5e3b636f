// Stand-in of the game's renderer: draws nothing, but records the text, fills and images of a
// frame so the console can print them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    public record Op(String kind, String text, int x, int y, int width, int height, int color) {}
    public final List<Op> ops = new ArrayList<>();

    public void text(Font font, String text, int x, int y, int color) { ops.add(new Op("text", text, x, y, font.width(text), font.lineHeight, color)); }
    public void text(Font font, Component text, int x, int y, int color) { text(font, text.getString(), x, y, color); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text.text(), x, y, color); }
    public void fill(int x1, int y1, int x2, int y2, int color) { ops.add(new Op("fill", "", x1, y1, x2 - x1, y2 - y1, color)); }
    public void outline(int x, int y, int width, int height, int color) { ops.add(new Op("outline", "", x, y, width, height, color)); }
    /**
     * Keeps only the texture name and screen box and drops the pipeline, u, v and texture size,
     * which the game's blit uses to pick the region it draws.
     */
    public void blit(String pipeline, String texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { ops.add(new Op("image", texture, x, y, width, height, 0)); }
    public void setTooltipForNextFrame(Component text, int x, int y) { ops.add(new Op("tooltip", text.getString(), x, y, 0, 0, 0)); }
}
