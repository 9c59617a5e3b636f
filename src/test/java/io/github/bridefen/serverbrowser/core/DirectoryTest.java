/*
 * Serves one fixed page from a local HttpServer, which the serverbrowser.directory system property
 * points Directory at. Calls with false as the third argument must throw without making a request.
 * Invalid rows are dropped from a fetched page. After the server stops, the same page must still
 * come back, flagged stale.
 */
package io.github.bridefen.serverbrowser.core;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static io.github.bridefen.serverbrowser.core.Directory.Source.*;
import static org.junit.jupiter.api.Assertions.*;

class DirectoryTest {
	@Test void pages(@TempDir Path d) throws Exception {
		int[] hits = {0};
		// The page claims 7 pages and mixes valid rows with a port-0 address and a bare number;
		// only A and C may survive.
		byte[] body = "{'pages':7,'servers':[{'name':'A','address':'a.ex'},{'name':'B','address':'b:0'},5,{'name':'C','address':'c.ex'}]}".replace('\'', '"').getBytes();
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", x -> { hits[0]++; x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close(); });
		s.start(); System.setProperty("serverbrowser.directory", "http://127.0.0.1:" + s.getAddress().getPort());
		try {
			Directory dir = new Directory(d);
			// The call must throw before any request reaches the server.
			assertThrows(IOException.class, () -> dir.page(LISTINGS, 1, false)); assertEquals(0, hits[0]);
			for (boolean stale : new boolean[] {false, true}) {
				// The first pass fetches and then stops the server; the second pass must answer
				// without it, marked stale.
				Directory.Page p = dir.page(LISTINGS, 1, true); s.stop(0);
				assertEquals(stale, p.stale()); assertEquals(7, p.pages()); assertEquals("[A, C]", p.entries().stream().map(e -> e.name).toList().toString());
			}
			// One hit in all, and COMMUNITY was never fetched, so with the server gone it throws.
			assertEquals(1, hits[0]); assertThrows(IOException.class, () -> dir.page(COMMUNITY, 1, true));
		} finally { s.stop(0); System.clearProperty("serverbrowser.directory"); }
	}
}
