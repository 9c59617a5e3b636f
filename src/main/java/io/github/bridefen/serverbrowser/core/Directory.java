package io.github.bridefen.serverbrowser.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The public server directory: servers bundled with the mod, and pages of two online sources,
 * each page cached so it can still be listed when its source cannot be reached.
 */
public final class Directory {
    /**
     * The online sources; ClientServices indexes its page cursors by ordinal.
     */
    public enum Source { LISTINGS, COMMUNITY }
    public record Page(List<Model.Entry> entries, int pages, boolean stale) {}

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final Path folder;

    public Directory(Path folder) { this.folder = folder; }

    /**
     * Drops control characters, trims, and cuts to max characters; null gives "".
     */
    public static String clean(String text, int max) {
        String s = text == null ? "" : text.replaceAll("\\p{Cntrl}", "").trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    public static List<Model.Entry> bundled() throws IOException {
        try (InputStream in = Directory.class.getResourceAsStream("/assets/server_browser/servers.json")) {
            if (in == null) throw new IOException("bundled server list missing");
            return entries(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray());
        } catch (RuntimeException ex) {
            throw new IOException("invalid bundled server list", ex);
        }
    }

    /**
     * Fetches one page of a source from the address in the serverbrowser.directory property.
     * When the fetch or its parse fails, a cached copy of the page comes back marked stale.
     */
    public Page page(Source source, int page, boolean enabled) throws IOException, InterruptedException {
        if (!enabled) throw new IOException("online directory is off");
        String name = source.name().toLowerCase(Locale.ROOT);
        Path cache = folder.resolve(name + "-" + page + ".json");
        try {
            URI uri = URI.create(System.getProperty("serverbrowser.directory", "https://server-browser.example/directory") + "/" + name + "?page=" + page);
            HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) throw new IOException("directory answered " + response.statusCode());
            Page fresh = parse(response.body(), false);
            JsonStore.atomic(cache, response.body().getBytes(StandardCharsets.UTF_8), true);
            return fresh;
        } catch (IOException | IllegalArgumentException ex) {
            if (!Files.exists(cache)) throw ex instanceof IOException io ? io : new IOException(ex);
            return parse(JsonStore.read(cache), true);
        }
    }

    private static Page parse(String body, boolean stale) throws IOException {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            return new Page(entries(root.getAsJsonArray("servers")), root.get("pages").getAsInt(), stale);
        } catch (RuntimeException ex) {
            throw new IOException("invalid directory page", ex);
        }
    }

    /**
     * Rows with a bad address, or that are not objects, are skipped; names and metadata are
     * cleaned and at most 32 tags kept.
     */
    private static List<Model.Entry> entries(JsonArray rows) {
        List<Model.Entry> out = new ArrayList<>();
        for (JsonElement item : rows) {
            try {
                JsonObject row = item.getAsJsonObject();
                Model.Entry entry = new Model.Entry(clean(text(row, "name"), 64), text(row, "address"));
                if (row.has("tags")) for (JsonElement raw : row.getAsJsonArray("tags")) {
                    String tag = clean(raw.getAsString(), 32);
                    if (!tag.isEmpty() && entry.meta.tags.size() < 32) entry.meta.tags.add(tag);
                }
                entry.meta.language = clean(text(row, "language"), 32);
                entry.meta.region = clean(text(row, "region"), 64);
                out.add(entry);
            } catch (RuntimeException ignored) {}
        }
        return out;
    }

    private static String text(JsonObject row, String key) { return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : null; }
}
