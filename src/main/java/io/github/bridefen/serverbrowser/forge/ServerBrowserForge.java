package io.github.bridefen.serverbrowser.forge;

import net.minecraftforge.fml.common.Mod;

/**
 * Forge entry point for Server Browser.
 */
@Mod("server_browser")
public final class ServerBrowserForge {}
