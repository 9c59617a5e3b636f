package io.github.bridefen.serverbrowser.core;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import standin.GameServer;
import static io.github.bridefen.serverbrowser.core.Model.Health.*;
import static io.github.bridefen.serverbrowser.core.StatusProbe.*;
import static org.junit.jupiter.api.Assertions.*;

class StatusProbeTest {
	/**
	 * The resolver ignores the host and always connects to loopback at the parsed port.
	 */
	static Model.Status ping(int port) { return StatusProbe.ping("127.0.0.1:" + port, 773, a -> new InetSocketAddress("127.0.0.1", a.port())); }

	// reads handshake and request, answers length and body, never a pong
	static Model.Status fake(int length, byte[] body) throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> { try (Socket c = ss.accept()) {
				var in = new DataInputStream(c.getInputStream()); var out = new DataOutputStream(c.getOutputStream());
				// shutdownOutput ends the stream so the probe reads end of input instead of a
				// pong, and readAllBytes holds the socket until the client closes.
				packet(in, 999); packet(in, 9); varInt(out, length); out.write(body); c.shutdownOutput(); in.readAllBytes();
			} catch (IOException ignored) {} });
			// Joining before returning lets the server thread finish before the socket is closed.
			t.start(); Model.Status s = ping(ss.getLocalPort()); t.join(); return s;
		}
	}
	/**
	 * A status packet: id 0, then the JSON as a string.
	 */
	static byte[] status(String json) throws IOException { var b = new ByteArrayOutputStream(); var o = new DataOutputStream(b); o.write(0); string(o, json); return b.toByteArray(); }

	@Test void realExchange() throws Exception {
		try (GameServer g = GameServer.start("0", "--online", "3", "--favicon", "stubs/data/icon.png")) {
			Model.Status s = ping(g.port());
			assertEquals(ONLINE, s.health()); assertEquals(3, s.players()); assertTrue(s.compatible(773));
			assertEquals("A Minecraft Server", s.motd()); assertNotNull(s.ping()); assertNotNull(s.icon());
		}
	}

	@Test void badPackets() throws Exception {
		byte[] ok = status("{\"players\":{\"online\":2}}"), big = status("{\"x\":\"" + "x".repeat(1_048_565) + "\"}");
		Model.Status s = fake(ok.length, ok);
		// Without a pong the status is still online with its players, but ping stays null.
		assertEquals(ONLINE, s.health()); assertEquals(2, s.players()); assertNull(s.ping());
		// Declaring one byte more than is sent, or sending the oversized body, must give OFFLINE.
		assertEquals(OFFLINE, fake(ok.length + 1, ok).health()); assertEquals(OFFLINE, fake(big.length, big).health());
		for (int[] wh : new int[][] {{64, 32}, {32, 64}}) {
			// Image type 2 is BufferedImage.TYPE_INT_ARGB; 64 by 32 and 32 by 64 are both rejected
			// as icons.
			var png = new ByteArrayOutputStream(); ImageIO.write(new BufferedImage(wh[0], wh[1], 2), "png", png);
			byte[] b = status("{\"favicon\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}");
			s = fake(b.length, b); assertEquals(ONLINE, s.health()); assertNull(s.icon());
		}
	}
}
