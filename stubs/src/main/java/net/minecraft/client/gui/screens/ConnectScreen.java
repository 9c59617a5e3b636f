// Stand-in of the game's connecting screen: names the server and address it would join; no login.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;

    private ConnectScreen(Screen parent, ServerAddress address, ServerData data) { super(Component.literal("Connecting to " + data.name + " at " + address.getHost() + ":" + address.getPort())); this.parent = parent; }
    /**
     * Ignores quickPlay and transfer and opens no connection, while the game's screen resolves the
     * address and logs in on a background thread.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay, Object transfer) { minecraft.gui.setScreen(new ConnectScreen(parent, address, data)); }
    @Override protected void init() { addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(width / 2 - 100, height / 2 + 40, 200, 20).build()); }
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) { super.extractRenderState(graphics, mouseX, mouseY, delta); graphics.text(font, title, (width - font.width(title)) / 2, height / 2 - 20, 0xffffffff); }
}
