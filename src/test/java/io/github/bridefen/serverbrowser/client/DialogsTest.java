package io.github.bridefen.serverbrowser.client;

import io.github.bridefen.serverbrowser.Game;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

class DialogsTest {
	@Test void save(@TempDir Path d) throws Exception {
		Game g = new Game(d); Screen parent = g.open();
		// An array so the callback lambda sees the exception the test swaps between presses.
		Exception[] fail = {new IllegalArgumentException()};
		Dialogs.Form form = new Dialogs.Form(parent, Component.literal("F"), List.of(), "", v -> { if (fail[0] != null) throw fail[0]; });
		g.minecraft.gui.setScreen(form);
		g.run("press Save"); assertSame(form, g.screen()); assertTrue(g.drawn().contains("A value is invalid."));
		fail[0] = new IOException();
		g.run("press Save"); assertSame(form, g.screen()); assertTrue(g.drawn().contains("Could not save")); assertFalse(g.drawn().contains("invalid"));
		fail[0] = null;
		g.run("press Save"); assertSame(parent, g.screen());
	}
}
