/*
 * Gives access to a parent Screen through a single method.
 */
package io.github.bridefen.serverbrowser.client;

import net.minecraft.client.gui.screens.Screen;

public interface MultiplayerParent { Screen serverbrowser$parent(); }
