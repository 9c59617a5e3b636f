// The host's part, for trying Server Browser on the stand-in game (stubs/): it makes the game on
// the game folder named on the command line, constructs the Forge entry as Forge would, opens the
// browser as the multiplayer screen's "Server Atlas" button does (Mixin does not run here), and
// hands over to the stand-in's command loop on standard input.
import io.github.bridefen.serverbrowser.client.BrowserScreen;
import io.github.bridefen.serverbrowser.forge.ServerBrowserForge;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

public class Start {
    public static void main(String[] args) throws Exception {
        Minecraft minecraft = new Minecraft(new File(args.length > 0 ? args[0] : "run"));
        ServerBrowserForge.class.getDeclaredConstructor().newInstance();
        JoinMultiplayerScreen multiplayer = new JoinMultiplayerScreen(null);
        minecraft.gui.setScreen(multiplayer);
        minecraft.gui.setScreen(new BrowserScreen(null, multiplayer));
        minecraft.run(System.in, System.out);
    }
}
