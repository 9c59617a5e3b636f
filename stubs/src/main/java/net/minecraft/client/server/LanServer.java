// Stand-in of Minecraft's net.minecraft.client.server.LanServer: a LAN game seen on the local network.
package net.minecraft.client.server;

public class LanServer {
    private final String motd, address;

    public LanServer(String motd, String address) { this.motd = motd; this.address = address; }
    public String getMotd() { return motd; }
    /** "host:port". */
    public String getAddress() { return address; }
}
