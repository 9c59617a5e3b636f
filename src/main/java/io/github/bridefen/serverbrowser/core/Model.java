package io.github.bridefen.serverbrowser.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The browser's data: server entries with their local metadata, live statuses, the view and the
 * persisted state. Strings and lists default to empty, never null.
 */
public final class Model {
    private Model() {}

    public enum Health { UNKNOWN, PINGING, ONLINE, OFFLINE }
    public enum Tab { SAVED, FAVORITES, RECENT, DISCOVER, LAN }
    public enum Sort { CUSTOM, NAME, PLAYERS, FREE_SLOTS, PING, VERSION, DATE_ADDED, LAST_PLAYED, FAVORITES }

    public record Status(Health health, Integer players, Integer max, Long ping, String version, Integer protocol, String motd, String icon, String descriptionJson, List<String> sampleNames) {
        public static Status unknown() { return of(Health.UNKNOWN); }
        public static Status pinging() { return of(Health.PINGING); }
        public static Status offline() { return of(Health.OFFLINE); }
        private static Status of(Health health) { return new Status(health, null, null, null, "", null, "", null, null, List.of()); }
        /**
         * Compatible only when the server reports exactly the client's protocol number.
         */
        public boolean compatible(int client) { return protocol != null && protocol == client; }
    }

    public static final class Entry {
        public String name = "", address = "";
        public Meta meta = new Meta();
        /** "ask", "on", "off", or null when unknown. */
        public String packs;
        /** Base64 PNG without the data prefix, or null. */
        public String icon;
        /**
         * A blank entry for the add form.
         */
        public Entry() {}
        /**
         * Rejects an address that Address.parse rejects.
         */
        public Entry(String name, String address) { Address.parse(address); this.name = name; this.address = address; }
        public String key() { return Address.key(address); }
    }

    public static final class Meta {
        public boolean favorite;
        /** Seconds since the epoch; 0 means never played. */
        public long lastPlayed;
        /** Seconds since the epoch, set when the meta is made. */
        public long added = System.currentTimeMillis() / 1000;
        public List<String> tags = new ArrayList<>();
        public String notes = "", group = "", language = "", region = "", auth = "unknown";
    }

    /**
     * Null or blank values mean no restriction.
     */
    public static final class Filter {
        public Boolean online;
        public boolean compatible, notEmpty, notFull, favorites;
        public String version = "", tags = "", group = "", language = "", region = "", auth = "any";
        public Integer minPlayers, maxPlayers;
        public Long maxPing;
    }

    /**
     * Opens on the saved list in its saved order.
     */
    public static final class View {
        public Tab tab = Tab.SAVED;
        public Sort sort = Sort.CUSTOM;
        public boolean descending;
        public Filter filter = new Filter();
        public String search = "";
    }

    /**
     * The online directory stays off until the user turns it on.
     */
    public static final class Settings {
        public boolean enabled = true, onlineDirectory, showOffline = true, supportDismissed;
        public int refreshSeconds = 60, concurrentPings = 8;
        /**
         * Brings the numbers into the ranges ClientServices relies on: a ping pool of 1 to 16
         * threads, and 0 to 3600 seconds between pings, where 0 pings once.
         */
        public void sanitize() {
            refreshSeconds = Math.max(0, Math.min(3600, refreshSeconds));
            concurrentPings = Math.max(1, Math.min(16, concurrentPings));
        }
    }

    public static final class State {
        public Settings settings = new Settings();
        public View view = new View();
        public Map<String, View> presets = new LinkedHashMap<>();
        public Map<String, Meta> metadata = new LinkedHashMap<>();
        /** Newest first. */
        public Deque<Entry> recent = new ArrayDeque<>();
    }
}
