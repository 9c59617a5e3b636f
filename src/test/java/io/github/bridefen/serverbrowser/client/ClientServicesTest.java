/*
 * Tests ClientServices against a temporary game folder. A corrupt state file must make every write
 * path throw while the file stays as it was. Favourites must merge saved rows with recent entries,
 * without duplicates. The recent list must stay capped and deduplicated, and the ping pool must
 * follow the concurrency setting.
 */
package io.github.bridefen.serverbrowser.client;

import io.github.bridefen.serverbrowser.core.Model.*;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

class ClientServicesTest {
	@TempDir Path d;

	@Test void unreadableStateIsKept() throws Exception {
		// The state file sits at config/server-browser/state-v1.json under the game folder;
		// in.json is a one-row JSON array used by both imports.
		Path f = Files.createDirectories(d.resolve("config/server-browser")).resolve("state-v1.json"), in = d.resolve("in.json");
		Files.writeString(f, "{garbage"); Files.writeString(in, "[{\"name\":\"A\",\"address\":\"a.ex\"}]");
		ClientServices s = new ClientServices(d); Entry e = new Entry("A", "a.ex");
		// Every write path, including both imports, must throw IOException rather than replace the
		// unreadable state with a fresh one.
		assertThrows(IOException.class, () -> s.save(e, null)); assertThrows(IOException.class, () -> s.favorite(e));
		assertThrows(IOException.class, () -> s.played(e)); assertThrows(IOException.class, () -> Transfers.importJson(s, in));
		assertThrows(IOException.class, () -> Transfers.importNbt(s, in));
		// The garbage stays byte for byte and servers.dat is never created, so each call fails
		// before writing anything.
		assertEquals("{garbage", Files.readString(f)); assertFalse(Files.exists(d.resolve("servers.dat")));
	}

	@Test void favorites() throws Exception {
		ClientServices s = new ClientServices(d);
		// A.ex:25565 has the same key as a.ex once case and the default port are folded.
		DatRepositoryTest.dat(d.resolve("servers.dat"), "a.ex", "A.ex:25565", "b.ex");
		s.state.metadata.put("hub.server-browser.example:25565", new Meta());
		for (String r : "R r.ex,A2 A.ex:25565,H2 hub.server-browser.example".split(",")) s.state.recent.add(new Entry(r.split(" ")[0], r.split(" ")[1]));
		// The saved duplicate A.ex:25565 and the recent A2 must both collapse into a.ex, leaving
		// four distinct addresses.
		assertEquals("[a.ex, b.ex, hub.server-browser.example, r.ex]", s.entries(Tab.FAVORITES).stream().map(e -> e.address).toList().toString());
	}

	@Test void recent() throws Exception {
		ClientServices s = new ClientServices(d);
		// After 105 plays the cap of 100 has dropped s0 to s4, leaving s104 down to s5.
		for (int i = 0; i < 105; i++) s.played(new Entry("s" + i, "s" + i + ".ex"));
		// S50.ex:25565 matches s50.ex by key, so s50 leaves its place and "again" goes to the
		// front: again, s104..s51, s49..s5, still 100 entries with s5 last.
		s.played(new Entry("again", "S50.ex:25565"));
		var r = List.copyOf(s.state.recent);
		assertEquals(100, r.size()); assertEquals("again", r.get(0).name); assertEquals("s104", r.get(1).name); assertEquals("s5", r.get(99).name);
		assertEquals(100, r.stream().map(Entry::key).distinct().count());
	}

	@Test void pingPool() throws Exception {
		ClientServices s = new ClientServices(d);
		// Reads the private pingPool field by reflection and expects it to be a
		// ThreadPoolExecutor.
		var f = ClientServices.class.getDeclaredField("pingPool"); f.setAccessible(true); var p = (ThreadPoolExecutor) f.get(s);
		// Growing to 16 and then shrinking to 2 covers both directions, since ThreadPoolExecutor
		// rejects a core size above the maximum and a maximum below the core.
		for (int n : new int[] {16, 2}) {
			s.state.settings.concurrentPings = n; s.configurePings();
			assertEquals(n, p.getCorePoolSize()); assertEquals(n, p.getMaximumPoolSize());
		}
	}
}
