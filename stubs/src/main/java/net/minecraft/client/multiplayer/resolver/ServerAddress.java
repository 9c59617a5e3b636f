// Stand-in of the game's host and port pair; an unparseable text gives server.invalid.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) { this.host = host; this.port = port; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public static ServerAddress parseString(String text) {
        try {
            String s = text.trim();
            int colon = s.startsWith("[") ? s.indexOf(':', s.indexOf(']')) : s.lastIndexOf(':');
            String host = (colon < 0 ? s : s.substring(0, colon)).replaceAll("^\\[|]$", "");
            // Ports outside 0 to 65535 are kept here, while the game's parser gives server.invalid
            // for them.
            return new ServerAddress(host, colon < 0 ? 25565 : Integer.parseInt(s.substring(colon + 1)));
        } catch (RuntimeException ex) {
            return new ServerAddress("server.invalid", 25565);
        }
    }
}
