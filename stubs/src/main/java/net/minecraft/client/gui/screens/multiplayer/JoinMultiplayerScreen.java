// Stand-in of the game's multiplayer screen: a plain screen that returns to its lastScreen.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;

    public JoinMultiplayerScreen(Screen lastScreen) { super(Component.literal("Play Multiplayer")); this.lastScreen = lastScreen; }
    @Override public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
