// Stand-in of the game client: the game folder, the screen holder, clipboard and textures, and a
// game loop that ticks the current screen and renders a frame 20 times a second while it reads
// console commands from standard input, one a line: show, click X Y [button], press LABEL,
// type TEXT, key enter|escape|backspace|tab, size W H, wait MS, quit. It ends on quit, at the end
// of the input, or when no screen is left.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    public int width = 854, height = 480;
    private int mouseX, mouseY;

    public Minecraft(File gameDirectory) { this.gameDirectory = gameDirectory; instance = this; }
    public static Minecraft getInstance() { return instance; }
    public TextureManager getTextureManager() { return textureManager; }

    /**
     * One tick of the current screen, then one frame of it; returns what the frame drew.
     */
    public GuiGraphicsExtractor frame() {
        if (gui.screen() != null) gui.screen().tick();
        return render();
    }

    private GuiGraphicsExtractor render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (gui.screen() != null) gui.screen().extractRenderState(graphics, mouseX, mouseY, 0);
        return graphics;
    }

    /**
     * The game's run loop takes no input and draws to its window. This one ticks and draws the
     * screen about every 50 ms and runs the console lines a daemon thread queues, adding quit when
     * input ends or fails. A command's RuntimeException is printed and the loop goes on.
     */
    public void run(InputStream input, PrintStream out) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {}
            lines.add("quit");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (gui.screen() != null) {
            long next = System.currentTimeMillis() + 50;
            frame();
            for (String line; gui.screen() != null && (line = lines.poll()) != null; ) {
                try { if (!command(line, out)) return; } catch (RuntimeException ex) { out.println("error: " + ex); }
            }
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /**
     * Runs one console command on the current screen; false for quit.
     */
    public boolean command(String line, PrintStream out) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] numbers = rest.split("\\s+");
        Screen screen = gui.screen();
        switch (words[0]) {
            case "show" -> show(out);
            case "click" -> {
                mouseX = Integer.parseInt(numbers[0]); mouseY = Integer.parseInt(numbers[1]);
                screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, numbers.length > 2 ? Integer.parseInt(numbers[2]) : 0), false);
            }
            case "press" -> {
                // press looks for an exact label first, then the first button whose label contains
                // the text; it prints instead of pressing when none matches or the button is
                // inactive.
                Button button = find(screen, rest, true);
                if (button == null) button = find(screen, rest, false);
                if (button == null) out.println("no button " + rest); else if (!button.active) out.println("inactive: " + rest); else button.onPress();
            }
            case "type" -> rest.chars().forEach(c -> screen.charTyped((char) c));
            case "key" -> screen.keyPressed(new KeyEvent(switch (rest) { case "enter" -> KeyEvent.ENTER; case "escape" -> KeyEvent.ESCAPE; case "backspace" -> KeyEvent.BACKSPACE; case "tab" -> KeyEvent.TAB; default -> -1; }, 0, 0));
            case "size" -> { width = Integer.parseInt(numbers[0]); height = Integer.parseInt(numbers[1]); screen.resize(width, height); }
            case "wait" -> {
                for (long end = System.currentTimeMillis() + Long.parseLong(rest); System.currentTimeMillis() < end && gui.screen() != null; ) {
                    frame();
                    try { Thread.sleep(Math.min(50, Math.max(1, end - System.currentTimeMillis()))); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return false; }
                }
            }
            case "quit" -> { return false; }
            case "" -> {}
            default -> out.println("unknown command " + words[0]);
        }
        return true;
    }

    private static Button find(Screen screen, String label, boolean exact) {
        for (AbstractWidget widget : screen.children())
            if (widget instanceof Button button && (exact ? button.getMessage().getString().equals(label) : button.getMessage().getString().contains(label))) return button;
        return null;
    }

    private void show(PrintStream out) {
        Screen screen = gui.screen();
        out.println("screen \"" + screen.getTitle().getString() + "\" " + width + "x" + height);
        List<AbstractWidget> widgets = screen.children();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget w = widgets.get(i);
            out.println("  [" + i + "] " + w.getClass().getSimpleName() + " " + w.describe() + " at " + w.getX() + "," + w.getY() + " " + w.getWidth() + "x" + w.getHeight() + (w.active ? "" : " inactive") + (w.isFocused() ? " focused" : ""));
            if (w instanceof ObjectSelectionList<?> list) for (int j = 0; j < list.children().size(); j++) {
                ObjectSelectionList.Entry<?> row = list.children().get(j);
                out.println("      row " + j + " at " + row.getX() + "," + row.getY() + (list.getSelected() == row ? " selected" : "") + ": " + row.getNarration().getString());
            }
        }
        for (GuiGraphicsExtractor.Op op : render().ops) if (op.kind().equals("text") && !op.text().isBlank() || op.kind().equals("image") || op.kind().equals("tooltip")) out.println("  " + op.kind() + " " + op.x() + "," + op.y() + " " + op.text());
    }
}
