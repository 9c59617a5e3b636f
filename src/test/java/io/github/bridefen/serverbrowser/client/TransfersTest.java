/*
 * Tests Transfers against a ClientServices home in a temporary folder. JSON and NBT imports must
 * be all or nothing: they skip addresses already saved or repeated in the file, and they carry
 * each row's metadata. destination must refuse paths that resolve to the game's servers.dat, to
 * the state file, or to anything under the home's directory folder, and must refuse symbolic
 * links.
 */
package io.github.bridefen.serverbrowser.client;

import io.github.bridefen.serverbrowser.core.Model.Entry;
import java.io.IOException;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static io.github.bridefen.serverbrowser.client.Transfers.*;
import static org.junit.jupiter.api.Assertions.*;

class TransfersTest {
	@TempDir Path d;

	/**
	 * Single quotes are turned into double quotes so JSON can be written inline.
	 */
	Path file(String text) throws IOException { return Files.writeString(Files.createTempFile(d, "i", ""), text.replace('\'', '"')); }
	static String row(String name, String address) { return "{'name':'" + name + "','address':'" + address + "','metadata':{'notes':'" + name + "'}}"; }

	@Test void importJsonRules() throws IOException {
		ClientServices s = new ClientServices(d.resolve("g"));
		// A schema of 2, and a file with one row whose port is 0, must both be rejected as a
		// whole.
		for (String bad : new String[] {"{'schema':2,'servers':[]}", "[" + row("A", "a.ex") + "," + row("B", "b:0") + "]"})
			assertThrows(IOException.class, () -> importJson(s, file(bad)), bad);
		// The failed imports leave no servers, no metadata, and not even the home folder.
		assertTrue(s.saved.list().isEmpty()); assertTrue(s.state.metadata.isEmpty()); assertFalse(Files.exists(s.home));
		s.saved.upsert(new Entry("Old", "old.ex"), null);
		// O repeats the saved old.ex by key and M repeats n.ex inside the file, so only n.ex is
		// added and the count is 1.
		assertEquals(1, importJson(s, file("{'schema':1,'servers':[" + row("O", "OLD.ex:25565") + "," + row("N", "n.ex") + "," + row("M", "N.ex") + "]}")));
		// A skipped duplicate brings no metadata, while the added row keeps its notes.
		assertFalse(s.state.metadata.containsKey("old.ex:25565")); assertEquals("N", s.state.metadata.get("n.ex:25565").notes);
		// The saved Old plus the imported n.ex.
		assertEquals(2, s.saved.list().size());
	}

	@Test void importNbtRules() throws IOException {
		ClientServices s = new ClientServices(d.resolve("g")); s.saved.upsert(new Entry("A", "a.ex"), null);
		Path f = d.resolve("in.dat");
		// a.ex is already saved and B.ex:25565 repeats b.ex, so only b.ex is added.
		DatRepositoryTest.dat(f, "a.ex", "b.ex", "B.ex:25565"); assertEquals(1, importNbt(s, f));
		// The bad c:0 row rejects the whole file, so c.ex is not added either.
		DatRepositoryTest.dat(f, "c.ex", "c:0"); assertThrows(Exception.class, () -> importNbt(s, f));
		assertEquals(2, s.saved.list().size());
	}

	@Test void destinations() throws IOException {
		ClientServices s = new ClientServices(d); Path h = s.home;
		Path link = Files.createSymbolicLink(d.resolve("link"), Files.createFile(d.resolve("real")));
		for (Path p : new Path[] {d.resolve("x/../servers.dat"), h.resolve("exports/../state-v1.json"), h.resolve("directory/x.json"), link})
			assertThrows(IOException.class, () -> destination(s, p), p.toString());
		// A new file under exports and a plain file in the game folder are accepted.
		destination(s, h.resolve("exports/a.json")); destination(s, d.resolve("out.json"));
	}
}
