/*
 * Tests JsonStore. atomic creates the parent folder, replaces a file only when its flag allows it,
 * and leaves no extra files. load gives defaults for a missing file and throws IOException on
 * malformed JSON or on invalid values in any section.
 */
package io.github.bridefen.serverbrowser.core;

import java.io.IOException;
import java.nio.file.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static io.github.bridefen.serverbrowser.core.JsonStore.atomic;
import static org.junit.jupiter.api.Assertions.*;

class JsonStoreTest {
	@TempDir Path d;

	@Test void atomicWrites() throws IOException {
		Path p = d.resolve("s/f");
		atomic(p, "a".getBytes(), false); atomic(p, "b".getBytes(), true);
		// A third write with false onto an existing file must throw and keep b.
		assertThrows(IOException.class, () -> atomic(p, "c".getBytes(), false));
		assertEquals("b", Files.readString(p));
		// Only the target file remains in the folder, with no leftover temporary file.
		try (var l = Files.list(p.getParent())) { assertEquals(1, l.count()); }
	}

	@Test void loads() throws IOException {
		Path p = d.resolve("f");
		assertTrue(new JsonStore(p).load().settings.enabled);
		// The cases are broken JSON, a non-object root, a null section, an unknown sort, a null
		// nested field, a null tag and a recent entry with an invalid address.
		for (String bad : new String[] {"{", "null", "[]", "{\"view\":null}", "{\"view\":{\"sort\":\"BOGUS\"}}", "{\"presets\":{\"p\":{\"filter\":{\"version\":null}}}}", "{\"metadata\":{\"k\":{\"tags\":[null]}}}", "{\"recent\":[{\"name\":\"a\",\"address\":\"a b\"}]}"}) {
			Files.writeString(p, bad); assertThrows(IOException.class, () -> new JsonStore(p).load(), bad);
		}
	}
}
