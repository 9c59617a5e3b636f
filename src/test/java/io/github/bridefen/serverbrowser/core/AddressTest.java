/*
 * Checks Address.parse and key. Input is trimmed and the port defaults to 25565, with 1 to 65535
 * allowed. Bracketed IPv6 keeps its host without the brackets, and hosts may have up to 255
 * characters. Keys are lowercased and always carry the port, so equal servers give equal keys.
 */
package io.github.bridefen.serverbrowser.core;

import org.junit.jupiter.api.Test;
import static io.github.bridefen.serverbrowser.core.Address.*;
import static org.junit.jupiter.api.Assertions.*;

class AddressTest {
	@Test void parses() {
		assertEquals(new Address("a.ex", 25565), parse(" a.ex "));
		assertEquals(1, parse("a:1").port()); assertEquals(65535, parse("a:65535").port());
		assertEquals(new Address("::1", 25565), parse("[::1]")); assertEquals(new Address("::1", 8), parse("[::1]:8"));
		assertEquals(255, parse("x".repeat(255)).host().length());
		for (String bad : new String[] {null, "", "  ", "a b", "x".repeat(256), "a:0", "a:65536", "a:x", ":80", "a:1:2", "[::1", "[::1]x"})
			assertThrows(IllegalArgumentException.class, () -> parse(bad), bad);
		assertEquals("example.org:25565", key("Example.org")); assertEquals(key("Example.org"), key("example.org:25565"));
		// IPv6 keys get their brackets back, unlike the parsed host.
		assertNotEquals(key("example.org"), key("example.org:1")); assertEquals("[::1]:25565", key("[::1]"));
	}
}
