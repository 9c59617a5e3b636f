// Stand-in of the game's screen holder: setScreen fires Forge's screen-opening event, closes the
// old screen and lays out the new one.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }
    public Screen screen() { return screen; }

    public void setScreen(Screen next) {
        if (next != null) next = ScreenEvent.Opening.BUS.post(new ScreenEvent.Opening(screen, next)).getNewScreen();
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(minecraft, minecraft.width, minecraft.height);
    }
}
