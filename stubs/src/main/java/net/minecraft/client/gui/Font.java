// Stand-in of the game's font: every character is 6 pixels wide and a line 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    /**
     * Counts every character as 6 pixels, while the game's font measures each glyph's own width,
     * so narrow letters such as i take less room there.
     */
    public int width(String text) { return text.length() * 6; }
    public int width(Component text) { return width(text.getString()); }
    public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.max(0, Math.min(text.length(), width / 6))); }

    /**
     * Wraps at spaces to the width, cutting words longer than a line.
     */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int max = Math.max(1, width / 6);
        for (String paragraph : text.getString().split("\n")) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (next.length() <= max) { line = next; continue; }
                if (!line.isEmpty()) lines.add(new FormattedCharSequence(line));
                for (line = word; line.length() > max; line = line.substring(max)) lines.add(new FormattedCharSequence(line.substring(0, max)));
            }
            if (!line.isEmpty()) lines.add(new FormattedCharSequence(line));
        }
        return lines;
    }
}
