// Stand-in of the game's laid-out text: one wrapped line as plain text.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("");
}
