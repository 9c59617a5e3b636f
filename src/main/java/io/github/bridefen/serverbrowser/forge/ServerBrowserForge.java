package io.github.bridefen.serverbrowser.forge;

import io.github.bridefen.serverbrowser.client.BrowserScreen;
import io.github.bridefen.serverbrowser.client.ClientServices;
import io.github.bridefen.serverbrowser.client.MultiplayerParent;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge entry point for Server Browser.
 */
@Mod("server_browser")
public final class ServerBrowserForge {
    /**
     * Opens the browser in place of the multiplayer screen while Settings > enabled is on, unless
     * the user chose "classic" for that screen.
     */
    public ServerBrowserForge() {
        ScreenEvent.Opening.BUS.addListener(event -> {
            if (event.getScreen() instanceof JoinMultiplayerScreen screen && screen instanceof MultiplayerParent parent && ClientServices.get().state.settings.enabled && !BrowserScreen.isClassic(screen))
                event.setNewScreen(new BrowserScreen(parent.serverbrowser$parent(), screen));
        });
    }
}
