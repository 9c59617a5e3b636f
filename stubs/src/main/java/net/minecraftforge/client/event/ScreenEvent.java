// Stand-in of Forge's screen events: Opening lets a listener put another screen in place of the
// one about to open.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class ScreenEvent {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }
    public Screen getScreen() { return screen; }

    public static final class Opening extends ScreenEvent {
        public static final EventBus<Opening> BUS = new EventBus<>();
        private final Screen currentScreen;
        private Screen newScreen;

        public Opening(Screen currentScreen, Screen screen) { super(screen); this.currentScreen = currentScreen; this.newScreen = screen; }
        public Screen getCurrentScreen() { return currentScreen; }
        public Screen getNewScreen() { return newScreen; }
        public void setNewScreen(Screen screen) { newScreen = screen; }
    }
}
