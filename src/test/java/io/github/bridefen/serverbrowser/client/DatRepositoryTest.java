/*
 * Tests DatRepository on servers.dat files written with the game's NBT classes. The helper marks
 * every ip starting with a lowercase h as hidden, so list leaves it out while moves, upserts and
 * merges still see every compound. ips joins the ip of every compound in file order, so a whole
 * file compares as one short string. Rejected upserts must leave the bytes and the undo history
 * alone. Undo and merge must throw when the file changed on disk.
 */
package io.github.bridefen.serverbrowser.client;

import io.github.bridefen.serverbrowser.core.Model.Entry;
import java.io.*;
import java.nio.file.*;
import java.util.List;
import net.minecraft.nbt.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

class DatRepositoryTest {
	@TempDir Path d;
	Path p;

	/**
	 * Only ips beginning with a lowercase h get the hidden flag; other rows carry just an ip.
	 */
	static CompoundTag row(String ip) { CompoundTag c = new CompoundTag(); c.putString("ip", ip); if (ip.startsWith("h")) c.putBoolean("hidden", true); return c; }
	static void dat(Path p, String... ips) throws IOException {
		CompoundTag root = new CompoundTag(); ListTag l = new ListTag(); for (String ip : ips) l.add(row(ip)); root.put("servers", l);
		try (var o = new DataOutputStream(Files.newOutputStream(p))) { NbtIo.write(root, o); }
	}
	DatRepository repo(String... ips) throws IOException { dat(p = d.resolve("servers.dat"), ips); return new DatRepository(p); }
	/**
	 * Includes hidden rows; a compound without an ip adds nothing to the string.
	 */
	static String ips(DatRepository r) throws IOException { return r.compounds().stream().map(c -> c.getStringOr("ip", "")).reduce("", String::concat); }
	byte[] bytes() throws IOException { return Files.readAllBytes(p); }

	@Test void hiddenAndDuplicates() throws IOException {
		DatRepository r = repo("a", "h", "b");
		assertEquals("ab", r.list().stream().map(e -> e.address).reduce("", String::concat));
		// Moving the hidden row is expected to change nothing.
		r.move("h:25565", 1); assertEquals("ahb", ips(r));
		// a trades places with the next visible row b while hidden h keeps its index, turning ahb
		// into bha.
		r.move("a:25565", 1); assertEquals("bha", ips(r));
		byte[] before = bytes(); DatRepository fresh = new DatRepository(p);
		// Replacing a with B:25565 collides with the existing b key, and adding A as new collides
		// with a; both must be rejected.
		assertThrows(IllegalArgumentException.class, () -> fresh.upsert(new Entry("X", "B:25565"), "a:25565"));
		assertThrows(IllegalArgumentException.class, () -> fresh.upsert(new Entry("X", "A"), null));
		// Neither rejected upsert may touch the file or record an undo step.
		assertArrayEquals(before, bytes()); assertFalse(fresh.canUndo());
		// The address of a hidden row is not a duplicate: a becomes h, giving b, h, h.
		fresh.upsert(new Entry("X", "h"), "a:25565"); assertEquals("bhh", ips(fresh));
		// Adding an entry whose address matches the lone hidden row must reuse that row, not
		// append one, and the row then shows in list.
		r = repo("h"); r.upsert(new Entry("X", "h"), null); assertEquals("h1", ips(r) + r.list().size());
		// Only h is hidden here, because the helper checks a lowercase h. Upserting onto the
		// hidden h key with the visible H's address must keep both rows and leave Y first in list.
		r = repo("h", "H"); r.upsert(new Entry("Y", "H"), "h:25565"); assertEquals("hH Y", ips(r) + " " + r.list().get(0).name);
	}

	@Test void moveAndUndo() throws IOException {
		DatRepository r = repo("a", "b", "c"); byte[] start = bytes();
		// Moving the first row up or the last row down is a no-op and must not rewrite the file.
		r.move("a:25565", -1); r.move("c:25565", 1); assertArrayEquals(start, bytes());
		r.move("b:25565", -1); assertEquals("bac", ips(r));
		// One undo restores the original bytes and empties the history; a second undo then has
		// nothing to do.
		r.undo(); assertArrayEquals(start, bytes()); assertFalse(r.canUndo());
		r.undo(); assertArrayEquals(start, bytes());
		r.move("b:25565", 1); dat(p, "z"); byte[] other = bytes();
		// After the file is replaced outside the repository, undo must throw and keep the outside
		// content.
		assertThrows(IOException.class, r::undo); assertArrayEquals(other, bytes());
		// the file changes while merge copies the row
		CompoundTag sneaky = new CompoundTag() { { putString("ip", "n"); }
			public CompoundTag copy() { try { dat(p, "y"); } catch (IOException e) { fail(e); } return super.copy(); } };
		// Merge must throw and leave the y written during the copy instead of overwriting it.
		assertThrows(IOException.class, () -> r.merge(List.of(sneaky))); assertEquals("y", ips(r));
	}
}
