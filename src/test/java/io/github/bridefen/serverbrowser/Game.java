package io.github.bridefen.serverbrowser;

import io.github.bridefen.serverbrowser.client.BrowserScreen;
import io.github.bridefen.serverbrowser.client.ClientServices;
import io.github.bridefen.serverbrowser.forge.ServerBrowserForge;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helper: the stand-in game on a fresh game folder, with the Forge entry constructed once as
 * Forge would, and the browser opened as the multiplayer screen's button does.
 */
public final class Game {
    static { new ServerBrowserForge(); }
    public final Minecraft minecraft;

    public Game(Path folder) throws ReflectiveOperationException {
        Field instance = ClientServices.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        minecraft = new Minecraft(folder.toFile());
    }

    public BrowserScreen open() {
        JoinMultiplayerScreen multiplayer = new JoinMultiplayerScreen(null);
        minecraft.gui.setScreen(multiplayer);
        minecraft.gui.setScreen(new BrowserScreen(null, multiplayer));
        return (BrowserScreen) screen();
    }

    public ClientServices services() { return ClientServices.get(); }
    public Screen screen() { return minecraft.gui.screen(); }

    /** Runs console commands; returns what they printed. */
    public String run(String... commands) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String command : commands) minecraft.command(command, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The text one frame draws, a line each. */
    public String drawn() { return frame().ops.stream().filter(op -> op.kind().equals("text")).map(GuiGraphicsExtractor.Op::text).collect(Collectors.joining("\n")); }
    public GuiGraphicsExtractor frame() { return minecraft.frame(); }

    /** Lets the game run until the condition holds, for at most 5 s. */
    public void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            frame();
        }
    }
}
