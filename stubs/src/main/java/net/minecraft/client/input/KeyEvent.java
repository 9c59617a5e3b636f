// Stand-in of the game's key press, with the GLFW key codes the console sends.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int ENTER = 257, ESCAPE = 256, BACKSPACE = 259, TAB = 258;
    public boolean isConfirmation() { return key == ENTER || key == 335; }
}
