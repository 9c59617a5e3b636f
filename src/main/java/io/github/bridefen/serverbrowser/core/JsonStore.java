package io.github.bridefen.serverbrowser.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads and saves the browser state as JSON, and writes files through a temporary file so a
 * reader never sees half a file.
 */
public final class JsonStore {
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path path;

    public JsonStore(Path path) { this.path = path; }

    /**
     * A missing file gives a new state; an unreadable or invalid one throws, so the caller can
     * leave it untouched.
     */
    public Model.State load() throws IOException {
        if (!Files.exists(path)) return new Model.State();
        IOException invalid = new IOException("invalid state in " + path.getFileName());
        try {
            // Gson leaves null for a missing or null value and for an unknown enum name.
            Model.State state = GSON.fromJson(read(path), Model.State.class);
            if (state == null || missing(state.settings, state.view, state.presets, state.metadata, state.recent)) throw invalid;
            List<Model.View> views = new ArrayList<>(state.presets.values());
            views.add(state.view);
            List<Model.Meta> metas = new ArrayList<>(state.metadata.values());
            for (Model.Entry e : state.recent) {
                if (e == null || missing(e.name, e.meta)) throw invalid;
                Address.parse(e.address);
                metas.add(e.meta);
            }
            for (Model.View v : views) if (v == null || v.filter == null || missing(v.tab, v.sort, v.search, v.filter.version, v.filter.tags, v.filter.group, v.filter.language, v.filter.region, v.filter.auth)) throw invalid;
            for (Model.Meta m : metas) if (m == null || missing(m.tags, m.notes, m.group, m.language, m.region, m.auth) || m.tags.contains(null)) throw invalid;
            state.settings.sanitize();
            return state;
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException ex) {
            throw new IOException("invalid state in " + path.getFileName(), ex);
        }
    }

    private static boolean missing(Object... values) { return Arrays.asList(values).contains(null); }

    public void save(Model.State state) throws IOException { atomic(path, GSON.toJson(state).getBytes(StandardCharsets.UTF_8), true); }

    /**
     * Reads UTF-8 text of at most 16 MiB.
     */
    public static String read(Path path) throws IOException {
        if (Files.size(path) > 16_777_216) throw new IOException(path.getFileName() + " is too large");
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    /**
     * Writes a temporary file beside the target, then moves it into place; without replace an
     * existing target is never overwritten.
     */
    public static void atomic(Path path, byte[] bytes, boolean replace) throws IOException {
        Path target = path.toAbsolutePath();
        Files.createDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            Files.write(temp, bytes);
            if (replace) Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            else Files.move(temp, target);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
