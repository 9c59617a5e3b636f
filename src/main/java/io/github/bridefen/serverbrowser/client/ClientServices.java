/*
 * Holds the client-side state of the server browser: settings and per-server metadata loaded from
 * a JSON store, the saved list in servers.dat through DatRepository, entries found by the online
 * directory, and live ping results. UI code reads entries(tab), statuses and history, and can
 * compare revision before and after, since it is bumped after each successful persist, each ping
 * step, a refresh and each directory run. Pings run on a bounded pool sized from settings, and
 * discovery runs on one background thread that fetches at most one page per source per call. If
 * the state file fails to load, the instance keeps running on default state, but persist refuses
 * to write over the file.
 */
package io.github.bridefen.serverbrowser.client;

import com.google.gson.JsonObject;

import io.github.bridefen.serverbrowser.core.Directory;
import io.github.bridefen.serverbrowser.core.JsonStore;
import io.github.bridefen.serverbrowser.core.Model;
import io.github.bridefen.serverbrowser.core.StatusProbe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.nbt.CompoundTag;

public final class ClientServices {
    private static ClientServices instance;
    /**
     * Lazily builds one shared instance from the running client's game directory; the method is
     * synchronized so two threads cannot create two instances.
     */
    public static synchronized ClientServices get() {
        if (instance == null) instance = new ClientServices(Minecraft.getInstance().gameDirectory.toPath());
        return instance;
    }

    public final Model.State state;
    public final Path home;
    public final DatRepository saved;
    /**
     * Latest probe result per entry key, written from ping threads and read by the UI.
     */
    public final Map<String, Model.Status> statuses = new ConcurrentHashMap<>();
    public final AtomicLong revision = new AtomicLong();
    /**
     * Epoch milliseconds when each key's last ping finished; ping() compares this with the refresh
     * interval.
     */
    private final Map<String, Long> checked = new ConcurrentHashMap<>();
    private final Map<String, Deque<Long>> pingHistory = new ConcurrentHashMap<>();
    /**
     * Keys whose ping is queued or running, so a key is never submitted twice at once.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    private final JsonStore store;
    /**
     * Set to false only when loading the state file failed; it is never set back to true.
     */
    private boolean writable = true;
    public volatile String error = "";
    public volatile boolean directoryBusy, directoryPartial;
    public volatile int receivedPages;
    private final Directory directory;
    private final List<Model.Entry> discovered = new ArrayList<>();
    /**
     * One slot per directory source ordinal. lastPage starts at 200 as a cap until a fetched page
     * reports its real page count.
     */
    private final int[] nextPage = {1, 1}, lastPage = {200, 200};
    /**
     * Epoch seconds before which discover() will not start another run.
     */
    private long nextDirectoryCheck;
    private final ThreadPoolExecutor pingPool;
    private final ExecutorService directoryPool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "server-browser-directory");
        t.setDaemon(true);
        return t;
    });

    public ClientServices(Path game) {
        home = game.resolve("config/server-browser");
        saved = new DatRepository(game.resolve("servers.dat"));
        store = new JsonStore(home.resolve("state-v1.json"));
        Model.State loaded;
        try {
            loaded = store.load();
        } catch (IOException ex) {
            loaded = new Model.State();
            writable = false;
            error = ex.getMessage();
        }
        state = loaded;
        directory = new Directory(home.resolve("directory"));
        // ThreadPoolExecutor adds threads beyond the core only when the 64-slot queue is full, and
        // AbortPolicy makes any task beyond 16 running plus 64 queued throw
        // RejectedExecutionException, which ping() catches.
        pingPool = new ThreadPoolExecutor(1, 16, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), r -> {
            Thread t = new Thread(r, "server-browser-ping");
            t.setDaemon(true);
            return t;
        }, new ThreadPoolExecutor.AbortPolicy());
        // The pool starts with core size 1 and maximum 16; the configured count is applied as a
        // later settings change applies it, in the order that keeps the core within the maximum.
        configurePings();
        // The bundled directory list seeds the Discover tab; if it fails to load, the error is
        // recorded and the constructor still completes.
        try {
            discovered.addAll(Directory.bundled());
        } catch (IOException ex) {
            error = ex.getMessage();
        }
    }

    public boolean writable() {
        return writable;
    }

    /**
     * Example: raising the count from 16 to 20 sets the maximum to 20 before the core, and
     * lowering it to 4 sets the core to 4 before the maximum.
     */
    public void configurePings() {
        int n = state.settings.concurrentPings;
        // The core size must never exceed the maximum size, so the order depends on the direction.
        if (n > pingPool.getMaximumPoolSize()) {
            pingPool.setMaximumPoolSize(n);
            pingPool.setCorePoolSize(n);
        } else {
            pingPool.setCorePoolSize(n);
            pingPool.setMaximumPoolSize(n);
        }
    }

    public void persist() throws IOException {
        if (!writable)
            throw new IOException("Configuration could not be read. Original retained; repair state-v1.json before editing.");
        // Settings are sanitized before every save, and revision is bumped only after the store
        // wrote without throwing.
        state.settings.sanitize();
        store.save(state);
        revision.incrementAndGet();
    }

    /**
     * Saved and Favorites both start from servers.dat. Favorites then adds discovered entries that
     * have local metadata and recent entries, and the first entry seen for a key wins. Any read
     * failure yields an empty list with the message in error.
     */
    public List<Model.Entry> entries(Model.Tab tab) {
        List<Model.Entry> entries;
        try {
            if (tab == Model.Tab.DISCOVER)
                synchronized (discovered) {
                    entries = new ArrayList<>(discovered);
                }
            else if (tab == Model.Tab.RECENT) entries = new ArrayList<>(state.recent);
            else entries = saved.list();
            if (tab == Model.Tab.FAVORITES) {
                Map<String, Model.Entry> combined = new LinkedHashMap<>();
                for (Model.Entry e : entries) combined.putIfAbsent(e.key(), e);
                synchronized (discovered) {
                    for (Model.Entry e : discovered)
                        if (state.metadata.containsKey(e.key())) combined.putIfAbsent(e.key(), e);
                }
                for (Model.Entry e : state.recent) combined.putIfAbsent(e.key(), e);
                entries = new ArrayList<>(combined.values());
            }
        } catch (IOException ex) {
            error = ex.getMessage();
            return List.of();
        }
        // The lists copy references only, so this assigns local metadata onto the same Entry
        // objects held in discovered and state.recent.
        for (Model.Entry e : entries) {
            Model.Meta local = state.metadata.get(e.key());
            if (local != null) e.meta = local;
        }
        return entries;
    }

    /**
     * servers.dat is written first, so a failed upsert, including a duplicate rejected with
     * IllegalArgumentException, leaves the metadata untouched. When the address key changes, the
     * metadata moves from the old key to the new one.
     */
    public void save(Model.Entry entry, String oldKey) throws IOException {
        if (!writable) throw new IOException("Configuration is read-only");
        saved.upsert(entry, oldKey);
        if (oldKey != null && !entry.key().equals(oldKey)) state.metadata.remove(oldKey);
        state.metadata.put(entry.key(), entry.meta);
        persist();
    }

    public void favorite(Model.Entry e) throws IOException {
        if (!writable) throw new IOException("Configuration is read-only");
        // Flips the flag on the entry itself, so the caller's object reflects the change even if
        // persist then throws.
        e.meta.favorite = !e.meta.favorite;
        state.metadata.put(e.key(), e.meta);
        persist();
    }

    /**
     * Stamps lastPlayed in epoch seconds, moves the entry to the front of recent without
     * duplicates, and trims the list to 100.
     */
    public void played(Model.Entry e) throws IOException {
        e.meta.lastPlayed = System.currentTimeMillis() / 1000;
        state.metadata.put(e.key(), e.meta);
        state.recent.removeIf(r -> r.key().equals(e.key()));
        state.recent.addFirst(e);
        while (state.recent.size() > 100) state.recent.removeLast();
        persist();
    }

    /**
     * When servers.dat has a row with this key, the full stored data is read so its other fields
     * are kept, and only name and ip come from the entry. Otherwise, or on a read error, a fresh
     * LAN or OTHER entry is used.
     */
    public ServerData serverData(Model.Entry e, boolean lan) {
        ServerData data = new ServerData(e.name, e.address, lan ? ServerData.Type.LAN : ServerData.Type.OTHER);
        try {
            CompoundTag tag = saved.serverTag(e.key());
            if (tag != null) {
                data = ServerData.read(tag);
                data.name = e.name;
                data.ip = e.address;
            }
        } catch (IOException ex) {
            error = ex.getMessage();
        }
        return data;
    }

    public void ping(List<Model.Entry> entries) {
        long now = System.currentTimeMillis();
        // A refresh interval of 0 pings each entry only once until refresh() is called.
        int ttl = state.settings.refreshSeconds == 0 ? Integer.MAX_VALUE : state.settings.refreshSeconds * 1000;
        for (Model.Entry e : entries) {
            String key = e.key();
            if (checked.getOrDefault(key, 0L) + ttl > now) continue;
            if (!inFlight.add(key)) continue;
            try {
                pingPool.execute(() -> {
                    // Marks the key as pinging first so the UI can show progress before the probe
                    // returns.
                    statuses.put(key, Model.Status.pinging());
                    revision.incrementAndGet();
                    Model.Status status = StatusProbe.ping(e.address, protocol(),
                            address -> ServerNameResolver.DEFAULT.resolveAddress(
                                            new ServerAddress(address.host(), address.port()))
                                    .orElseThrow(() -> new IOException("Unknown server")).asInetSocketAddress());
                    statuses.put(key, status);
                    if (status.ping() != null) {
                        Deque<Long> values = pingHistory.computeIfAbsent(key, k -> new ArrayDeque<>());
                        // The deque is locked because history() copies it from another thread.
                        synchronized (values) {
                            values.addLast(status.ping());
                            while (values.size() > 32) values.removeFirst();
                        }
                    }
                    // The time is stamped when the ping finishes, so the interval counts from the
                    // end of the probe.
                    checked.put(key, System.currentTimeMillis());
                    inFlight.remove(key);
                    revision.incrementAndGet();
                });
            } catch (RejectedExecutionException ex) {
                // Freeing the key on rejection lets a later ping() call submit it again once the
                // pool has room.
                inFlight.remove(key);
            }
        }
    }

    /**
     * Returns a snapshot, oldest value first, of up to 32 latencies for the key.
     */
    public List<Long> history(String key) {
        Deque<Long> values = pingHistory.get(key);
        if (values == null) return List.of();
        synchronized (values) {
            return List.copyOf(values);
        }
    }

    /**
     * Clearing checked makes the next ping() call probe every key not already in flight, and
     * resetting the time check lets discover() run immediately.
     */
    public void refresh() {
        checked.clear();
        nextDirectoryCheck = 0;
        revision.incrementAndGet();
    }

    @SuppressWarnings("deprecation")
    public static int protocol() {
        return SharedConstants.getProtocolVersion();
    }

    /**
     * Runs only when the online directory is enabled, no run is active, and at least 60 seconds
     * have passed since the last start. Each run asks each source for its next page and merges
     * only entries whose key is new. Example: a source reporting 3 pages is fetched on three
     * successful runs, after which nextPage 4 exceeds lastPage 3 and it is skipped.
     */
    public void discover() {
        long now = System.currentTimeMillis() / 1000;
        if (!state.settings.onlineDirectory || directoryBusy || now < nextDirectoryCheck) return;
        directoryBusy = true;
        nextDirectoryCheck = now + 60;
        directoryPool.execute(() -> {
            int succeeded = 0, attempted = 0;
            boolean stale = false;
            for (Directory.Source source : Directory.Source.values()) {
                // The setting is checked again before each source, so turning it off stops a run
                // between fetches.
                if (!state.settings.onlineDirectory) break;
                int i = source.ordinal();
                if (nextPage[i] > lastPage[i]) continue;
                attempted++;
                try {
                    Directory.Page page = directory.page(source, nextPage[i], state.settings.onlineDirectory);
                    synchronized (discovered) {
                        Set<String> keys = new HashSet<>();
                        for (Model.Entry e : discovered) keys.add(e.key());
                        for (Model.Entry e : page.entries())
                            if (keys.add(e.key())) discovered.add(e);
                    }
                    // nextPage advances only after a successful fetch, so a failed page is retried
                    // on the next run.
                    lastPage[i] = page.pages();
                    nextPage[i]++;
                    receivedPages++;
                    succeeded++;
                    stale |= page.stale();
                    directoryPartial = stale;
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (IOException ex) {
                    directoryPartial = true;
                }
            }
            // A run counts as partial when any attempted source failed or gave a stale page, even if
            // a later page was fresh.
            if (attempted > 0 && succeeded < attempted) directoryPartial = true;
            // Cleared only after all sources were tried, so a discover() call made during a run
            // returns without doing anything.
            directoryBusy = false;
            revision.incrementAndGet();
        });
    }

    /**
     * Writes a message draft as a JSON file under drafts, rejecting blank text. The millisecond
     * time plus a random UUID keeps file names from colliding.
     */
    public Path draft(String kind, String text, String address) throws IOException {
        if (text.isBlank()) throw new IOException("empty message");
        JsonObject object = new JsonObject();
        object.addProperty("category", kind);
        object.addProperty("message", text);
        object.addProperty("address", address);
        object.addProperty("version", "2.2.0");
        Path file = home.resolve("drafts").resolve("draft-" + System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json");
        JsonStore.atomic(file, JsonStore.GSON.toJson(object).getBytes(StandardCharsets.UTF_8), false);
        return file;
    }
}
