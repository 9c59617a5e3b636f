// Stand-in of the game's name lookup: InetAddress, empty when the host is unknown.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;

public final class ServerNameResolver {
    public static final ServerNameResolver DEFAULT = new ServerNameResolver();

    public Optional<ResolvedServerAddress> resolveAddress(ServerAddress address) {
        try {
            // There is no SRV record lookup here, unlike the game's resolver.
            return Optional.of(new ResolvedServerAddress(new InetSocketAddress(InetAddress.getByName(address.getHost()), address.getPort())));
        } catch (UnknownHostException ex) {
            return Optional.empty();
        }
    }
}
