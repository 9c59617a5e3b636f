/*
 * Reads and edits servers.dat, the NBT file holding the game's multiplayer server list,
 * identifying rows by the key Address derives from each row's "ip" field. Every edit goes through
 * mutate, which reads the whole file, applies a change to the "servers" list, and writes
 * atomically only if the file's bytes have not changed since the edit began. The bytes before and
 * after the latest edit are kept for a one-step undo. Hidden rows are skipped when listing, moving
 * and deleting, and upsert can take over a hidden row. Reads are capped at 8 MiB, both on file
 * size and through the NBT accounter.
 */
package io.github.bridefen.serverbrowser.client;

import io.github.bridefen.serverbrowser.core.Address;
import io.github.bridefen.serverbrowser.core.JsonStore;
import io.github.bridefen.serverbrowser.core.Model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public final class DatRepository {
    private final Path path;
    /**
     * Null after an edit means the file did not exist before that edit.
     */
    private byte[] undoBefore;
    private byte[] undoAfter;

    public DatRepository(Path path) {
        this.path = path;
    }

    /**
     * A missing file reads as an empty root. Runtime errors from NBT parsing are rethrown as
     * IOException, so callers handle a single exception type.
     */
    private CompoundTag read() throws IOException {
        if (!Files.exists(path)) return new CompoundTag();
        if (Files.size(path) > 8_388_608) throw new IOException("servers.dat is too large");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(path)))) {
            return NbtIo.read(in, NbtAccounter.create(8_388_608));
        } catch (RuntimeException ex) {
            throw new IOException("Cannot read servers.dat; original retained", ex);
        }
    }

    /**
     * acceptTextures maps true to "on", false to "off" and absent to "ask". Icons over 32768
     * characters are dropped, and rows whose Entry construction throws IllegalArgumentException
     * are left out.
     */
    public List<Model.Entry> list() throws IOException {
        List<Model.Entry> entries = new ArrayList<>();
        for (Tag tag : read().getListOrEmpty("servers")) {
            if (tag instanceof CompoundTag c && !c.getBooleanOr("hidden", false)) {
                try {
                    Model.Entry e = new Model.Entry(c.getStringOr("name", "Minecraft"), c.getStringOr("ip", ""));
                    e.packs = c.getBoolean("acceptTextures").map(v -> v ? "on" : "off").orElse("ask");
                    e.icon = c.getString("icon").filter(v -> v.length() <= 32768).orElse(null);
                    entries.add(e);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return entries;
    }

    public void upsert(Model.Entry entry, String oldKey) throws IOException {
        // Parsing the address first means an invalid address fails before the file is read or
        // written.
        Address.parse(entry.address);
        mutate(rows -> {
            CompoundTag target = null;
            // An edit changes the visible row with the old key. A new server takes over only a
            // hidden row with its key; a visible one is a duplicate.
            for (Tag t : rows)
                if (t instanceof CompoundTag c && key(c).equals(oldKey == null ? entry.key() : oldKey) && c.getBooleanOr("hidden", false) == (oldKey == null)) {
                    target = c;
                    break;
                }
            for (Tag t : rows)
                if (t instanceof CompoundTag c && c != target && !c.getBooleanOr("hidden", false) && key(c).equals(entry.key()))
                    throw new IllegalArgumentException("duplicate");
            // With no matching row, the entry is appended at the end of the list.
            if (target == null) {
                target = new CompoundTag();
                rows.add(target);
            }
            target.putString("name", entry.name);
            target.putString("ip", entry.address);
            target.putBoolean("hidden", false);
            // An icon that is missing or too long leaves any stored icon in place, and null packs
            // leaves acceptTextures unchanged.
            if (entry.icon != null && entry.icon.length() <= 32768) target.putString("icon", entry.icon);
            if (entry.packs != null)
                if (entry.packs.equals("ask")) target.remove("acceptTextures");
                else target.putBoolean("acceptTextures", entry.packs.equals("on"));
        });
    }

    public void delete(String key) throws IOException {
        // Removes every visible row with the key, while hidden rows with the same key stay.
        mutate(rows -> rows.removeIf(t -> t instanceof CompoundTag c && !c.getBooleanOr("hidden", false) && key(c).equals(key)));
    }

    /**
     * Adds copies of incoming rows whose key is neither among the existing rows, hidden ones
     * included, nor earlier in the incoming list. Rows with an unparsable ip (empty key) are
     * skipped. Example: existing a, incoming a, b, b adds one row and returns 1.
     */
    public int merge(List<CompoundTag> incoming) throws IOException {
        final int[] count = {0};
        mutate(rows -> {
            Set<String> present = new HashSet<>();
            for (Tag t : rows)
                if (t instanceof CompoundTag c) present.add(key(c));
            for (CompoundTag c : incoming)
                if (!key(c).isEmpty() && present.add(key(c))) {
                    rows.add(c.copy());
                    count[0]++;
                }
        });
        return count[0];
    }

    public List<CompoundTag> compounds() throws IOException {
        List<CompoundTag> out = new ArrayList<>();
        for (Tag t : read().getListOrEmpty("servers"))
            if (t instanceof CompoundTag c) out.add(c.copy());
        return out;
    }

    /**
     * Returns the unparsed file bytes, or an empty array when the file does not exist.
     */
    public byte[] raw() throws IOException {
        if (!Files.exists(path)) return new byte[0];
        if (Files.size(path) > 8_388_608) throw new IOException("servers.dat too large");
        return Files.readAllBytes(path);
    }

    /**
     * Moves among visible rows only. Example: visible rows at list positions 0, 2 and 5, moving
     * the one at 2 by +1 swaps positions 2 and 5, and hidden rows at 1, 3 and 4 stay put. An
     * unknown key or an out-of-range target changes nothing, but the file is still rewritten.
     */
    public void move(String key, int delta) throws IOException {
        mutate(rows -> {
            List<Integer> visible = new ArrayList<>();
            int selected = -1;
            for (int i = 0; i < rows.size(); i++) {
                Tag row = rows.get(i);
                if (row instanceof CompoundTag c && !c.getBooleanOr("hidden", false)) {
                    if (key(c).equals(key)) selected = visible.size();
                    visible.add(i);
                }
            }
            int destination = selected + delta;
            if (selected >= 0 && destination >= 0 && destination < visible.size())
                Collections.swap(rows, visible.get(selected), visible.get(destination));
        });
    }

    private void mutate(Consumer<ListTag> change) throws IOException {
        // These bytes are captured before parsing, so any outside write during the change makes
        // the comparison below fail.
        byte[] before = Files.exists(path) ? Files.readAllBytes(path) : null;
        CompoundTag root = read();
        ListTag rows = root.getListOrEmpty("servers");
        change.accept(rows);
        root.put("servers", rows);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        NbtIo.write(root, new DataOutputStream(buffer));
        byte[] after = buffer.toByteArray();
        // Refuse to overwrite the file if something else changed it meanwhile.
        byte[] current = Files.exists(path) ? Files.readAllBytes(path) : null;
        if (!Arrays.equals(before, current)) throw new IOException("servers.dat changed; reload before saving");
        JsonStore.atomic(path, after, true);
        // Each edit replaces the undo state, so only the latest edit can be undone.
        undoBefore = before;
        undoAfter = after;
    }

    public boolean canUndo() {
        return undoAfter != null;
    }

    /**
     * Undoes only when the file still holds exactly what the last edit wrote. If the file did not
     * exist before that edit, a root with an empty server list is written instead. Clearing both
     * fields makes a second undo do nothing.
     */
    public void undo() throws IOException {
        if (undoAfter == null) return;
        byte[] current = Files.exists(path) ? Files.readAllBytes(path) : null;
        if (!Arrays.equals(current, undoAfter)) throw new IOException("servers.dat changed; undo stopped");
        if (undoBefore == null) {
            CompoundTag empty = new CompoundTag();
            empty.put("servers", new ListTag());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            NbtIo.write(empty, new DataOutputStream(b));
            JsonStore.atomic(path, b.toByteArray(), true);
        } else JsonStore.atomic(path, undoBefore, true);
        undoAfter = null;
        undoBefore = null;
    }

    /**
     * An ip that Address cannot parse yields an empty key, which merge treats as having no key.
     */
    private static String key(CompoundTag c) {
        try {
            return Address.key(c.getStringOr("ip", ""));
        } catch (IllegalArgumentException ex) {
            return "";
        }
    }

    /**
     * Returns a copy of the first row with the key, hidden rows included, or null when there is
     * none.
     */
    public CompoundTag serverTag(String key) throws IOException {
        for (Tag t : read().getListOrEmpty("servers"))
            if (t instanceof CompoundTag c && key(c).equals(key)) return c.copy();
        return null;
    }
}
