// Stand-in of the game's resolved address: the socket address to connect to.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetSocketAddress;

public record ResolvedServerAddress(InetSocketAddress asInetSocketAddress) {}
