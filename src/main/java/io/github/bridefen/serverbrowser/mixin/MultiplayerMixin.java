/*
 * Mixes into the multiplayer screen so that every init ends by adding a button that opens
 * BrowserScreen. It also implements MultiplayerParent by returning the screen's shadowed
 * lastScreen, so the Forge listener can open the browser with the same parent.
 */
package io.github.bridefen.serverbrowser.mixin;

import io.github.bridefen.serverbrowser.client.BrowserScreen;
import io.github.bridefen.serverbrowser.client.MultiplayerParent;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a button to the multiplayer screen that opens the browser screen and exposes the screen's parent.
 */
@Mixin(JoinMultiplayerScreen.class)
public abstract class MultiplayerMixin extends Screen implements MultiplayerParent {
    @Shadow @Final private Screen lastScreen;
    /**
     * Required only because Screen has no no-argument constructor. Mixin constructors are not
     * applied to the target.
     */
    protected MultiplayerMixin(Component title) { super(title); }

    @Override @Unique public Screen serverbrowser$parent() { return lastScreen; }

    /**
     * At TAIL, the button is added after the screen's own widgets on each init.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void serverbrowser$button(CallbackInfo ci) {
        // The cast through Object is needed because the compiler sees this as MultiplayerMixin.
        addRenderableWidget(Button.builder(Component.literal("Server Atlas"), b -> minecraft.gui.setScreen(new BrowserScreen(lastScreen, (JoinMultiplayerScreen)(Object)this))).bounds(5, 5, 110, 20).build());
    }
}
