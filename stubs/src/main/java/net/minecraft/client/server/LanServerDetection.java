// Stand-in of Minecraft's net.minecraft.client.server.LanServerDetection: listens for LAN game
// announcements, but only on 127.0.0.1:4445 (no multicast group is joined).
package net.minecraft.client.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Datagrams taken in by the detector thread are parsed into the synchronized list, whose dirty
 * flag lets a caller poll takeDirtyServers for a fresh copy only after a change.
 */
public class LanServerDetection {
    private static final Pattern MOTD = Pattern.compile("\\[MOTD](.*?)\\[/MOTD]"), AD = Pattern.compile("\\[AD](\\d{1,5})\\[/AD]");

    public static class LanServerList {
        private final List<LanServer> servers = new ArrayList<>();
        private boolean dirty;

        /**
         * Parses "[MOTD]text[/MOTD][AD]port[/AD]"; without a valid port the announcement is ignored.
         * A known address is replaced in place.
         */
        public synchronized void addServer(String announcement, InetAddress from) {
            Matcher ad = AD.matcher(announcement), motd = MOTD.matcher(announcement);
            if (!ad.find()) return;
            int port = Integer.parseInt(ad.group(1));
            if (port < 1 || port > 65535) return;
            LanServer server = new LanServer(motd.find() ? motd.group(1) : "", from.getHostAddress() + ":" + port);
            for (int i = 0; i < servers.size(); i++) {
                // On a repeat from a known address this stub swaps in a changed MOTD, unlike
                // Minecraft, which keeps the first entry and only refreshes its ping time.
                if (!servers.get(i).getAddress().equals(server.getAddress())) continue;
                // A repeated announcement changes nothing unless its MOTD differs.
                if (!servers.get(i).getMotd().equals(server.getMotd())) { servers.set(i, server); dirty = true; }
                return;
            }
            servers.add(server);
            dirty = true;
        }

        /** The whole current list, or null when nothing changed since the last call. */
        public synchronized List<LanServer> takeDirtyServers() {
            if (!dirty) return null;
            dirty = false;
            return new ArrayList<>(servers);
        }
    }

    public static class LanServerDetector extends Thread {
        private final LanServerList list;
        private final DatagramSocket socket;

        public LanServerDetector(LanServerList list) throws IOException {
            super("LanServerDetector");
            this.list = list;
            socket = new DatagramSocket(null);
            try {
                socket.setReuseAddress(true);
                socket.setSoTimeout(250);
                socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 4445));
            } catch (IOException e) { socket.close(); throw e; }
        }

        @Override public void run() {
            byte[] buffer = new byte[1024];
            try {
                while (!isInterrupted()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try { socket.receive(packet); } catch (SocketTimeoutException e) { continue; }
                    list.addServer(new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8), packet.getAddress());
                }
            } catch (IOException ignored) {
            } finally { socket.close(); }
        }
    }
}
