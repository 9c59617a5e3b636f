/*
 * Performs one status exchange with a server and turns the JSON reply into a Model.Status. ping
 * builds the handshake and status request, reads the length-prefixed reply, then sends a timed
 * ping whose echo sets the latency. The packet and VarInt helpers do the framing. Any exception
 * becomes Model.Status.offline(), except a failed latency ping, which only leaves ping null.
 */
package io.github.bridefen.serverbrowser.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Queries a server's status over the server list ping protocol; any failure yields an offline status.
 */
public final class StatusProbe {
    private StatusProbe() {}

    /**
     * Supplies the socket address for a parsed Address. An IOException from it yields an offline
     * status.
     */
    @FunctionalInterface public interface Resolver { InetSocketAddress resolve(Address address) throws IOException; }

    public static Model.Status ping(String raw, int protocol, Resolver resolver) {
        try {
            Address address = Address.parse(raw);
            try (Socket socket = new Socket()) {
                // Both the connect and the read time out after 3000 ms. No delay, so the small ping packet
                // is not held back waiting for an acknowledgement, which would add about 40 ms.
                socket.connect(resolver.resolve(address), 3000); socket.setSoTimeout(3000); socket.setTcpNoDelay(true);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream()); DataInputStream in = new DataInputStream(socket.getInputStream());
                // The handshake goes into a buffer first because its length prefix must be written
                // before it.
                ByteArrayOutputStream b = new ByteArrayOutputStream(); DataOutputStream handshake = new DataOutputStream(b);
                // Packet id 0, protocol, host, port as a two-byte short, and next state 1.
                varInt(handshake, 0); varInt(handshake, protocol); string(handshake, address.host()); handshake.writeShort(address.port()); varInt(handshake, 1);
                // After the length-prefixed handshake comes the status request: length 1, packet
                // id 0.
                varInt(out, b.size()); out.write(b.toByteArray()); out.writeByte(1); out.writeByte(0); out.flush();
                byte[] packet = packet(in, 1_048_576); DataInputStream data = new DataInputStream(new ByteArrayInputStream(packet));
                if (varInt(data) != 0) throw new IOException("status id");
                // The JSON length must fit in the bytes already read, so a truncated reply fails
                // here.
                int size = varInt(data); if (size < 0 || size > 1_048_576 || size > data.available()) throw new IOException("status size");
                JsonObject json = JsonParser.parseString(new String(data.readNBytes(size), StandardCharsets.UTF_8)).getAsJsonObject();
                // Missing or non-object sections become empty objects, so number() returns null
                // for their fields.
                JsonObject version = json.has("version") && json.get("version").isJsonObject() ? json.getAsJsonObject("version") : new JsonObject();
                JsonObject players = json.has("players") && json.get("players").isJsonObject() ? json.getAsJsonObject("players") : new JsonObject();
                Long ping = null;
                // Length 9 is the id byte plus the 8-byte time. The reply must echo the same
                // value. 42,500,000 elapsed nanoseconds give 42 ms.
                try { long sent = System.nanoTime(); out.writeByte(9); out.writeByte(1); out.writeLong(sent); out.flush(); DataInputStream pong = new DataInputStream(new ByteArrayInputStream(packet(in, 32))); if (varInt(pong) == 1 && pong.readLong() == sent) ping = Math.max(0, (System.nanoTime() - sent) / 1_000_000); } catch (IOException ignored) {}
                // The 22-character data prefix is stripped. A favicon is kept only if it decodes,
                // starts with the PNG signature bytes, and its header width and height at offsets
                // 16 and 20 are both 64.
                String favicon = null; if (json.has("favicon") && json.get("favicon").isJsonPrimitive()) { String s = json.get("favicon").getAsString(); if (s.startsWith("data:image/png;base64,") && s.length() < 32768) { try { byte[] png = Base64.getDecoder().decode(s.substring(22)); if (png.length >= 24 && png[0] == (byte)137 && png[1] == 80 && dimension(png, 16) == 64 && dimension(png, 20) == 64) favicon = s.substring(22); } catch (IllegalArgumentException ignored) {} } }
                // Raw description JSON is dropped above 16384 characters. At most 20 sample names
                // are read, each passed through Directory.clean with 64.
                String description = json.has("description") ? json.get("description").toString() : null; if (description != null && description.length() > 16384) description = null; List<String> sample = new ArrayList<>(); if (players.has("sample") && players.get("sample").isJsonArray()) for (JsonElement item : players.getAsJsonArray("sample")) { if (sample.size() >= 20) break; if (item.isJsonObject()) sample.add(Directory.clean(text(item.getAsJsonObject().get("name")), 64)); }
                return new Model.Status(Model.Health.ONLINE, number(players, "online"), number(players, "max"), ping, text(version.get("name")), number(version, "protocol"), Directory.clean(text(json.get("description")), 2048), favicon, description, sample);
            }
        } catch (Exception ignored) { return Model.Status.offline(); }
    }
    /**
     * Reads a big-endian 32-bit integer starting at p.
     */
    private static int dimension(byte[] b, int p) { return ((b[p] & 255) << 24) | ((b[p+1] & 255) << 16) | ((b[p+2] & 255) << 8) | (b[p+3] & 255); }
    /**
     * A missing key or a non-numeric value gives null.
     */
    private static Integer number(JsonObject o, String key) { try { return o.get(key).getAsInt(); } catch (Exception ignored) { return null; } }
    /**
     * Flattens chat JSON. Primitives are used as they are, arrays are joined, and objects give
     * text followed by extra, recursively.
     */
    private static String text(JsonElement value) { if (value == null || value.isJsonNull()) return ""; if (value.isJsonPrimitive()) return value.getAsString(); if (value.isJsonArray()) { StringBuilder b = new StringBuilder(); for (JsonElement v : value.getAsJsonArray()) b.append(text(v)); return b.toString(); } JsonObject o = value.getAsJsonObject(); return text(o.get("text")) + text(o.get("extra")); }

    /**
     * Length must be 1 to max. A short read throws EOFException.
     */
    static byte[] packet(DataInputStream in, int max) throws IOException { int length = varInt(in); if (length < 1 || length > max) throw new IOException("packet length"); byte[] b = in.readNBytes(length); if (b.length != length) throw new EOFException(); return b; }
    static void string(DataOutputStream out, String value) throws IOException { byte[] b = value.getBytes(StandardCharsets.UTF_8); varInt(out, b.length); out.write(b); }
    /**
     * Seven bits per byte, low first, with the high bit meaning more follows. 300 is written as
     * 0xAC 0x02. The unsigned shift makes negatives take five bytes.
     */
    static void varInt(DataOutputStream out, int value) throws IOException { do { int b = value & 127; value >>>= 7; out.writeByte(value == 0 ? b : b | 128); } while (value != 0); }
    /**
     * More than five bytes with continuation bits throws rather than overflowing int.
     */
    static int varInt(DataInputStream in) throws IOException { int value = 0; for (int i = 0; i < 5; i++) { int b = in.readUnsignedByte(); value |= (b & 127) << (i * 7); if ((b & 128) == 0) return value; } throw new IOException("VarInt overflow"); }
}
