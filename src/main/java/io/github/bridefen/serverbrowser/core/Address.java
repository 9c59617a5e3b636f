package io.github.bridefen.serverbrowser.core;

import java.util.Locale;

/**
 * A server address: host and port, 25565 when none is given.
 */
public record Address(String host, int port) {
    public static Address parse(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty() || s.length() > 255 || s.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c))) throw new IllegalArgumentException("invalid address");
        String host = s, port = null;
        // A bracketed IPv6 host may be followed by :port; otherwise a single colon separates the
        // port, and more than one colon is refused.
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close < 0 || close + 1 < s.length() && s.charAt(close + 1) != ':') throw new IllegalArgumentException("invalid address");
            host = s.substring(1, close);
            if (close + 1 < s.length()) port = s.substring(close + 2);
        } else if (s.contains(":")) {
            int colon = s.indexOf(':');
            if (colon != s.lastIndexOf(':')) throw new IllegalArgumentException("invalid address");
            host = s.substring(0, colon);
            port = s.substring(colon + 1);
        }
        if (host.isEmpty()) throw new IllegalArgumentException("invalid address");
        if (port == null) return new Address(host, 25565);
        int number = port.matches("[0-9]{1,5}") ? Integer.parseInt(port) : 0;
        if (number < 1 || number > 65535) throw new IllegalArgumentException("invalid port");
        return new Address(host, number);
    }

    /**
     * The key that entries, servers.dat rows and metadata share: "Example.org" and
     * "example.org:25565" give the same one.
     */
    public static String key(String raw) {
        Address a = parse(raw);
        return (a.host.indexOf(':') >= 0 ? "[" + a.host + "]" : a.host).toLowerCase(Locale.ROOT) + ":" + a.port;
    }
}
