/*
 * Tests Query.matches and select, with 773 as the client's protocol, through compact helpers. st
 * and on build ONLINE statuses whose motd is Big World. m configures a fresh View's filter through
 * a lambda. c requires the filter to accept one entry and status and to reject the other entry
 * with each listed status. order joins the selected names, so a whole ordering compares as one
 * string.
 */
package io.github.bridefen.serverbrowser.core;

import io.github.bridefen.serverbrowser.core.Model.*;
import java.util.*;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import static io.github.bridefen.serverbrowser.core.Query.*;
import static org.junit.jupiter.api.Assertions.*;

class QueryTest {
	/**
	 * The motd Big World is what the search for world matches.
	 */
	static Status st(Integer p, Integer max, Long ping, String v, Integer pr) { return new Status(Health.ONLINE, p, max, ping, v, pr, "Big World", null, null, List.of()); }
	static Status on(Integer p, Integer max, Long ping) { return st(p, max, ping, "1.21", 773); }
	static boolean m(Entry e, Status s, Consumer<Filter> f) { View v = new View(); f.accept(v.filter); return matches(e, s, v, 773); }
	static void c(Consumer<Filter> f, Entry pe, Status ps, Entry fe, Status... fs) { assertTrue(m(pe, ps, f)); for (Status s : fs) assertFalse(m(fe, s, f)); }
	static boolean s(Entry e, String q) { View v = new View(); v.search = q; return matches(e, on(1, 2, 3L), v, 773); }
	static String order(List<Entry> src, Map<String, Status> sts, String sort, boolean d) {
		View v = new View(); v.sort = Sort.valueOf(sort); v.descending = d;
		return select(src, sts, v, 773).stream().map(x -> x.name).reduce("", String::concat);
	}

	@Test void filters() {
		Entry e = new Entry("A", "a.ex"), b = new Entry("B", "b.ex"); Status ok = on(3, 20, 50L), off = Status.offline();
		// A null status passes neither the online nor the offline filter.
		c(x -> x.online = true, e, ok, e, off, null); c(x -> x.online = false, e, off, e, ok, null);
		// Protocol 760 differs from 773 and fails compatible; an offline server has no version to
		// match.
		c(x -> x.compatible = true, e, ok, e, st(3, 20, 5L, "1.21", 760), null); c(x -> x.version = "1.21", e, ok, e, off, null);
		// Player bounds are inclusive, as 3 passes both with 3 online, and offline fails them.
		c(x -> x.minPlayers = 3, e, ok, e, on(2, 20, 1L), off); c(x -> x.maxPlayers = 3, e, ok, e, on(4, 20, 1L), off);
		// A ping of 50 passes maxPing 50 and 51 fails; 0 players fails notEmpty.
		c(x -> x.maxPing = 50L, e, ok, e, on(3, 20, 51L), off); c(x -> x.notEmpty = true, e, ok, e, on(0, 20, 1L), off);
		// An unknown maximum fails notFull, as does 20 of 20.
		c(x -> x.notFull = true, e, ok, e, on(20, 20, 1L), on(3, null, 1L));
		e.meta.tags.add("pvp"); b.meta.tags.addAll(List.of("PvP", "eco")); b.meta.favorite = true;
		b.meta.group = "G"; b.meta.language = "De"; b.meta.region = "EU"; b.meta.auth = "premium";
		// e has only pvp, so the tag filter needs every listed tag; b matches PvP ignoring case,
		// and the empty item between the commas is skipped.
		c(x -> x.favorites = true, b, ok, e, ok); c(x -> x.tags = "pvp,,eco", b, ok, e, ok); c(x -> x.group = "g", b, ok, e, ok);
		// Language, region and auth compare ignoring case.
		c(x -> x.language = "de", b, ok, e, ok); c(x -> x.region = "eu", b, ok, e, ok); c(x -> x.auth = "PREMIUM", b, ok, e, ok);
	}

	@Test void search() {
		Entry e = new Entry("§aAlpha Craft", "alpha.ex"), bare = new Entry("B", "b.ex");
		e.meta.notes = "friendly"; e.meta.group = "Builders"; e.meta.tags.add("§cSurvival");
		// Formatting codes are ignored in both name and query, and words match name, address,
		// notes, group, tags or motd in any case. # limits a word to tags and @ to the group; a
		// lone # matches any tagged entry.
		for (String q : List.of("", "ALPHA craft", "§lalpha", "ex", "friendly", "builders", "surv", "world", "#SURV", "#", "@build")) assertTrue(s(e, q), q);
		// Every word must match, so alpha zzz fails; @alpha fails because the group is Builders.
		for (String q : List.of("zzz", "alpha zzz", "#pvp", "@alpha")) assertFalse(s(e, q), q);
		// A lone # needs at least one tag.
		assertFalse(s(bare, "#"));
	}

	@Test void sorts() {
		List<Entry> src = new ArrayList<>(); long[] a = {3, 1, 4, 2}, l = {3, 2, 1, 4};
		// Entries b, d, a, c have addresses equal to their names, added times 3, 1, 4, 2 and
		// last-played 3, 2, 1, 4.
		for (int i = 0; i < 4; i++) { String n = "bdac".substring(i, i + 1); Entry e = new Entry(n, n); e.meta.added = a[i]; e.meta.lastPlayed = l[i]; src.add(e); }
		// b has no status and d has one with every value empty, so both lack players, ping and
		// version.
		Map<String, Status> sts = Map.of("a:25565", st(5, 20, 30L, "1.20", 1), "c:25565", st(1, 20, 10L, "1.21", 1), "d:25565", st(null, null, null, "", null));
		// Each chunk is a sort, then its ascending and descending results. DATE_ADDED ascending
		// gives d1 c2 b3 a4, hence dcba. For PLAYERS ascending, c1 and a5 come first. b and d have
		// no count and stay last in both directions, in source order.
		for (String w : "CUSTOM bdac bdac NAME abcd dcba DATE_ADDED dcba abcd LAST_PLAYED adbc cbda PLAYERS cabd acbd FREE_SLOTS acbd cabd PING cabd acbd VERSION acbd cabd".split(" (?=[A-Z])")) {
			String[] p = w.split(" ");
			assertEquals(p[1], order(src, sts, p[0], false), w); assertEquals(p[2], order(src, sts, p[0], true), w);
		}
		// An over-full server, 25 of 20, must tie with a full one instead of sorting first, so a
		// stays ahead of c as in the source.
		assertEquals("acbd", order(src, Map.of("a:25565", on(20, 20, 1L), "c:25565", on(25, 20, 1L)), "FREE_SLOTS", false));
	}
}
