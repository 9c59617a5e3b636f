// Stand-in of the game's styled text: own text or translation key, a colour, styles and appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;

/**
 * getString resolves a key through I18n, flattening Component arguments to their strings, then
 * appends each sibling's string; colour and styles never reach the text.
 */
public final class MutableComponent implements Component {
    private final String text, key;
    private final Object[] args;
    public final List<Component> siblings = new ArrayList<>();
    public final EnumSet<ChatFormatting> styles = EnumSet.noneOf(ChatFormatting.class);
    public Integer color;

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }
    public MutableComponent append(Component part) { siblings.add(part); return this; }
    public MutableComponent append(String part) { return append(Component.literal(part)); }
    public MutableComponent withColor(int rgb) { color = rgb; return this; }
    public MutableComponent withStyle(ChatFormatting style) { styles.add(style); return this; }
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings); copy.styles.addAll(styles); copy.color = color;
        return copy;
    }
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : I18n.get(key, Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : a).toArray()));
        for (Component part : siblings) out.append(part.getString());
        return out.toString();
    }
    public String toString() { return getString(); }
}
