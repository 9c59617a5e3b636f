/*
 * Decides which server entries a view shows and in what order. select passes each entry and its
 * status, looked up by entry key, to matches, then sorts the survivors with a comparator picked
 * from the view's sort. Status-based sorts apply direction and missing values inside nullSafe.
 * Other sorts are reversed afterwards when descending.
 */
package io.github.bridefen.serverbrowser.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Filtering, search and sorting of server entries.
 */
public final class Query {
    private Query() {}

    /**
     * Null becomes empty, and each § with the character after it is removed before lowercasing
     * with the root locale.
     */
    public static String plain(String s) {
        return (s == null ? "" : s).replaceAll("§.", "").toLowerCase(Locale.ROOT);
    }

    public static boolean matches(Model.Entry e, Model.Status s, Model.View v, int protocol) {
        Model.Meta m = e.meta;
        Model.Filter f = v.filter;
        if ((v.tab == Model.Tab.FAVORITES || f.favorites) && !m.favorite) return false;
        if (v.tab == Model.Tab.RECENT && m.lastPlayed == 0) return false;
        // A blank filter, or "any" for auth, accepts every entry. Otherwise the match ignores
        // case.
        if (!f.group.isBlank() && !f.group.equalsIgnoreCase(m.group)) return false;
        if (!f.language.isBlank() && !f.language.equalsIgnoreCase(m.language)) return false;
        if (!f.region.isBlank() && !f.region.equalsIgnoreCase(m.region)) return false;
        if (!f.auth.equals("any") && !f.auth.equalsIgnoreCase(m.auth)) return false;
        // Every non-blank, trimmed tag in the comma list must equal one of the entry's tags, so
        // "pvp, hardcore" needs both.
        for (String tag : f.tags.split(",")) if (!tag.isBlank() && m.tags.stream().noneMatch(t -> t.equalsIgnoreCase(tag.trim()))) return false;
        // A null online filter is ignored. True needs ONLINE, false needs OFFLINE, and an unknown
        // status fails either.
        if (f.online != null && (s == null || (f.online ? s.health() != Model.Health.ONLINE : s.health() != Model.Health.OFFLINE))) return false;
        // Each status-based filter rejects entries with no status or a missing number. notFull
        // rejects 20 of 20.
        if (f.compatible && (s == null || !s.compatible(protocol)) || !f.version.isBlank() && (s == null || !f.version.equalsIgnoreCase(s.version())) ||
                f.minPlayers != null && (s == null || s.players() == null || s.players() < f.minPlayers) ||
                f.maxPlayers != null && (s == null || s.players() == null || s.players() > f.maxPlayers) ||
                f.maxPing != null && (s == null || s.ping() == null || s.ping() > f.maxPing) ||
                f.notEmpty && (s == null || s.players() == null || s.players() == 0) ||
                f.notFull && (s == null || s.players() == null || s.max() == null || s.players() >= s.max())) return false;
        String hay = plain(e.name + " " + e.address + " " + m.notes + " " + m.group + " " + String.join(" ", m.tags) + " " + (s == null ? "" : s.motd()));
        // An empty search splits to one empty word, which every haystack contains. A # word must
        // occur in a tag, an @ word in the group, and any other word in the haystack.
        for (String word : plain(v.search).trim().split("\\s+")) {
            if (word.startsWith("#")) {
                if (m.tags.stream().noneMatch(t -> plain(t).contains(word.substring(1)))) return false;
            } else if (word.startsWith("@")) {
                if (!plain(m.group).contains(word.substring(1))) return false;
            } else if (!hay.contains(word)) return false;
        }
        return true;
    }

    public static List<Model.Entry> select(List<Model.Entry> source, Map<String, Model.Status> statuses, Model.View view, int protocol) {
        List<Model.Entry> result = new ArrayList<>();
        for (Model.Entry e : source) if (matches(e, statuses.get(e.key()), view, protocol)) result.add(e);
        // Every pair compares equal, and List.sort is stable, so CUSTOM keeps source order.
        Comparator<Model.Entry> cmp = Comparator.comparing(e -> false);
        switch (view.sort) {
            case NAME -> cmp = Comparator.comparing(e -> plain(e.name));
            case DATE_ADDED -> cmp = Comparator.comparingLong(e -> e.meta.added);
            case LAST_PLAYED -> cmp = Comparator.comparingLong(e -> e.meta.lastPlayed);
            case PLAYERS, FREE_SLOTS, PING -> cmp = (a, b) -> nullSafe(value(statuses.get(a.key()), view.sort), value(statuses.get(b.key()), view.sort), view.descending);
            // Versions compare as strings, so "1.20" sorts before "1.9".
            case VERSION -> cmp = (a, b) -> nullSafe(version(statuses.get(a.key())), version(statuses.get(b.key())), view.descending);
            case FAVORITES -> cmp = Comparator.comparing(e -> !e.meta.favorite);
        }
        // the status-based sorts already apply the direction themselves and keep missing values last
        if (view.descending && !Set.of(Model.Sort.PLAYERS, Model.Sort.FREE_SLOTS, Model.Sort.PING, Model.Sort.VERSION, Model.Sort.CUSTOM).contains(view.sort)) cmp = cmp.reversed();
        result.sort(cmp);
        return result;
    }
    private static String version(Model.Status s) { return s == null || s.version().isBlank() ? null : s.version(); }
    /**
     * Free slots are clamped at zero: max 20 with 25 players gives 0.
     */
    private static Long value(Model.Status s, Model.Sort sort) { return s == null ? null : switch (sort) { case PLAYERS -> s.players() == null ? null : s.players().longValue(); case FREE_SLOTS -> s.players() == null || s.max() == null ? null : Math.max(0L, s.max().longValue() - s.players()); case PING -> s.ping(); default -> null; }; }
    /**
     * Nulls go last either way. Pings 50, null, 20 give 20, 50, null ascending and 50, 20, null
     * descending.
     */
    private static <T extends Comparable<T>> int nullSafe(T a, T b, boolean desc) { return a == null ? (b == null ? 0 : 1) : b == null ? -1 : (desc ? b.compareTo(a) : a.compareTo(b)); }
}
