// Stand-in of the game's link confirmation: Yes prints the link it would open in a browser.
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private ConfirmLinkScreen(Screen parent, URI link) {
        super(yes -> { if (yes) System.out.println("open link " + link); Minecraft.getInstance().gui.setScreen(parent); }, Component.literal("Open this link?"), Component.literal(link.toString()));
    }
    public static Button.OnPress confirmLink(Screen parent, URI link) { return button -> confirmLinkNow(parent, link); }
    public static void confirmLinkNow(Screen parent, URI link) { Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(parent, link)); }
}
