package io.github.bridefen.serverbrowser.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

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
        try {
            Model.State state = GSON.fromJson(read(path), Model.State.class);
            if (state == null || state.settings == null || state.view == null || state.view.filter == null || state.presets == null || state.metadata == null || state.recent == null) throw new IOException("invalid state in " + path.getFileName());
            state.settings.sanitize();
            return state;
        } catch (JsonParseException | IllegalStateException ex) {
            throw new IOException("invalid state in " + path.getFileName(), ex);
        }
    }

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
