// Stand-in of a Minecraft game server: answers only the server list ping (status) on 127.0.0.1,
// and with --lan announces itself like an "Open to LAN" game, but only to 127.0.0.1:4445.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Usage: GameServer PORT [--motd TEXT|JSON] [--online N] [--max N] [--sample NAME,NAME] [--version NAME]
 * [--protocol N] [--favicon FILE.png] [--lan] [--seconds N]
 */
public final class GameServer implements AutoCloseable {
    /**
     * start builds the status JSON once from the options; the constructor then starts a daemon
     * accept loop that hands each connection to its own daemon thread, plus, with --lan, a daemon
     * announcer sending every 1.5 seconds. close interrupts the announcer and closes the server
     * socket, which ends the accept loop.
     */
    private final ServerSocket socket;
    private final byte[] status;
    private final Thread lan;

    private GameServer(ServerSocket socket, byte[] status, String lanMotd) {
        this.socket = socket;
        this.status = status;
        daemon(() -> { try { while (true) { Socket c = socket.accept(); daemon(() -> serve(c)); } } catch (IOException closed) {} });
        byte[] ad = ("[MOTD]" + lanMotd + "[/MOTD][AD]" + port() + "[/AD]").getBytes(UTF_8);
        lan = lanMotd == null ? null : daemon(() -> {
            try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                while (true) { udp.send(new DatagramPacket(ad, ad.length, InetAddress.getLoopbackAddress(), 4445)); Thread.sleep(1500); }
            } catch (IOException | InterruptedException stopped) {}
        });
    }

    public static GameServer start(String... args) throws IOException {
        Map<String, String> o = options(args, 1);
        String motd = o.getOrDefault("--motd", "A Minecraft Server");
        JsonElement raw = motd.startsWith("{") || motd.startsWith("[") ? JsonParser.parseString(motd) : null;
        Map<String, Object> players = new HashMap<>(Map.of("max", Integer.parseInt(o.getOrDefault("--max", "20")), "online", Integer.parseInt(o.getOrDefault("--online", "0"))));
        if (o.containsKey("--sample")) players.put("sample", Arrays.stream(o.get("--sample").split(","))
                .map(n -> Map.of("name", n, "id", UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(UTF_8)).toString())).toList());
        Map<String, Object> json = new HashMap<>(Map.of("players", players, "description", raw != null ? raw : Map.of("text", motd),
                "version", Map.of("name", o.getOrDefault("--version", "1.21.10"), "protocol", Integer.parseInt(o.getOrDefault("--protocol", "773")))));
        if (o.containsKey("--favicon")) json.put("favicon", "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(o.get("--favicon")))));
        ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        return new GameServer(socket, new Gson().toJson(json).getBytes(UTF_8), !o.containsKey("--lan") ? null : raw != null ? plain(raw) : motd);
    }

    public int port() { return socket.getLocalPort(); }

    @Override public void close() throws IOException {
        if (lan != null) lan.interrupt();
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        try (GameServer server = start(args)) {
            System.out.println("GameServer on 127.0.0.1:" + server.port());
            Thread.sleep(Long.parseLong(options(args, 1).getOrDefault("--seconds", "600")) * 1000);
        }
    }

    /** Handshake with next state 1, status request, ping; anything else closes the connection. */
    private void serve(Socket client) {
        try (client) {
            client.setSoTimeout(5000);
            client.setTcpNoDelay(true);
            // Only VarInt-framed packets are read, so unlike a real Minecraft server this stub
            // gives no answer to the older ping that starts with byte 0xFE.
            DataInputStream in = new DataInputStream(client.getInputStream()), hs = new DataInputStream(new ByteArrayInputStream(packet(in)));
            OutputStream out = client.getOutputStream();
            if (varInt(hs) != 0) return;
            varInt(hs); // protocol
            hs.skipNBytes(varInt(hs)); // host
            hs.readUnsignedShort(); // port
            // Next state 2 (login) closes the connection here, where a real server would go on to
            // log the player in.
            if (varInt(hs) != 1 || !Arrays.equals(packet(in), new byte[] {0})) return;
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            response.write(0);
            varInt(response, status.length);
            response.write(status);
            varInt(out, response.size());
            response.writeTo(out);
            byte[] ping = packet(in);
            if (ping.length == 9 && ping[0] == 1) { response.reset(); response.write(9); response.write(ping); response.writeTo(out); }
        } catch (IOException ignored) {}
    }

    /** Options from args[from] on: "--lan" takes no value, every other option takes one. */
    static Map<String, String> options(String[] args, int from) {
        Map<String, String> o = new HashMap<>();
        for (int i = from; i < args.length; i++) o.put(args[i], args[i].equals("--lan") ? "" : args[++i]);
        return o;
    }

    private static Thread daemon(Runnable task) {
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** A chat component as plain text: its text followed by its extra, recursively. */
    private static String plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        if (e.isJsonObject()) return plain(e.getAsJsonObject().get("text")) + plain(e.getAsJsonObject().get("extra"));
        StringBuilder b = new StringBuilder();
        for (JsonElement x : e.getAsJsonArray()) b.append(plain(x));
        return b.toString();
    }

    private static byte[] packet(DataInputStream in) throws IOException {
        int length = varInt(in);
        if (length < 1 || length > 32767) throw new IOException("packet length");
        byte[] b = new byte[length];
        in.readFully(b);
        return b;
    }

    private static int varInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) { int b = in.readUnsignedByte(); value |= (b & 127) << (i * 7); if ((b & 128) == 0) return value; }
        throw new IOException("VarInt overflow");
    }

    private static void varInt(OutputStream out, int value) throws IOException {
        do { int b = value & 127; value >>>= 7; out.write(value == 0 ? b : b | 128); } while (value != 0);
    }
}
