/*
 * Checks the screen replacement: setting a JoinMultiplayerScreen that implements MultiplayerParent
 * must show a BrowserScreen instead. A plain JoinMultiplayerScreen must show as is, and so must an
 * instance left through the Classic button. Every screen must show as is once the browser is
 * disabled.
 */
package io.github.bridefen.serverbrowser.forge;

import io.github.bridefen.serverbrowser.Game;
import io.github.bridefen.serverbrowser.client.*;
import java.nio.file.Path;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

class ServerBrowserForgeTest {
	/**
	 * A multiplayer screen carrying the MultiplayerParent interface, with no parent.
	 */
	static class Mixed extends JoinMultiplayerScreen implements MultiplayerParent {
		Mixed() { super(null); }
		public Screen serverbrowser$parent() { return null; }
	}

	@Test void replaces(@TempDir Path d) throws Exception {
		Game g = new Game(d); Mixed m = new Mixed(), n = new Mixed(); var plain = new JoinMultiplayerScreen(null); var gui = g.minecraft.gui;
		gui.setScreen(m); assertInstanceOf(BrowserScreen.class, g.screen());
		gui.setScreen(plain); assertSame(plain, g.screen());
		// Classic must bring back the original screen m.
		gui.setScreen(m); g.run("press Classic"); assertSame(m, g.screen());
		// The instance left through Classic is not replaced again, while the new instance n still
		// is.
		gui.setScreen(m); assertSame(m, g.screen());
		gui.setScreen(n); assertInstanceOf(BrowserScreen.class, g.screen());
		// With the browser disabled, even a MultiplayerParent screen must be kept.
		g.services().state.settings.enabled = false; gui.setScreen(n); assertSame(n, g.screen());
	}
}
