/*
 * Moves saved servers between files and the saved list as JSON with per-server metadata or as the
 * game's NBT list. Imports check every row before requiring a writable configuration, then merge
 * into services.saved and call persist, so a rejected file applies nothing. Exports first pass the
 * target through destination and write through JsonStore.atomic; the JSON export uses the schema 1
 * object that importJson reads.
 */
package io.github.bridefen.serverbrowser.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.github.bridefen.serverbrowser.core.Address;
import io.github.bridefen.serverbrowser.core.JsonStore;
import io.github.bridefen.serverbrowser.core.Model;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

public final class Transfers {
	private Transfers() {}
	public static int importJson(ClientServices services, Path file) throws IOException {
		try {
			JsonElement input = JsonParser.parseString(JsonStore.read(file)); JsonArray rows;
			// A bare array is accepted, or an object with schema 1; a wrong schema raises its own
			// IOException, which the catch below does not wrap.
			if (input.isJsonArray()) rows = input.getAsJsonArray();
			else { JsonObject root = input.getAsJsonObject(); if (!root.has("schema") || root.get("schema").getAsInt() != 1) throw new IOException("unsupported import schema"); rows = root.getAsJsonArray("servers"); }
			// A missing servers array or more than 20,000 rows rejects the whole file.
			if (rows == null || rows.size() > 20_000) throw new IOException("invalid server list");
			List<CompoundTag> compounds = new ArrayList<>(); Map<String, Model.Meta> metadata = new HashMap<>(); Set<String> existing = new HashSet<>();
			// Seeded with saved keys and extended per row, so only the first row for a new key
			// contributes metadata.
			for (Model.Entry entry : services.saved.list()) existing.add(entry.key());
			// A non-object row or a missing name throws unchecked exceptions, which the catch
			// turns into one IOException before anything is written.
			for (JsonElement raw : rows) {
				JsonObject row = raw.getAsJsonObject(); Model.Entry entry = new Model.Entry(row.get("name").getAsString(), row.get("address").getAsString());
				if (entry.name.isBlank() || entry.name.length() > 256) throw new IOException("invalid name");
				Model.Meta meta = row.has("metadata") ? JsonStore.GSON.fromJson(row.get("metadata"), Model.Meta.class) : new Model.Meta();
				// Each metadata field must be non-null, with notes at most 4096 characters and at
				// most 32 tags.
				if (meta == null || meta.tags == null || meta.notes == null || meta.group == null || meta.language == null || meta.region == null || meta.auth == null || meta.notes.length() > 4096 || meta.tags.size() > 32) throw new IOException("invalid metadata");
				CompoundTag tag = new CompoundTag(); tag.putString("name", entry.name); tag.putString("ip", entry.address);
				// Decoding only checks the Base64, throwing IllegalArgumentException if invalid;
				// the encoded text, at most 32768 characters, is what is stored.
				JsonElement icon = row.get("icon"); if (icon != null && !icon.isJsonNull()) { String encoded = icon.getAsString(); if (encoded.length() > 32768) throw new IOException("icon too large"); Base64.getDecoder().decode(encoded); tag.putString("icon", encoded); }
				// packs may be a boolean or the strings on and off; any other string leaves
				// acceptTextures unset.
				JsonElement packs = row.get("packs"); if (packs != null && !packs.isJsonNull()) { if (packs.isJsonPrimitive() && packs.getAsJsonPrimitive().isBoolean()) tag.putBoolean("acceptTextures", packs.getAsBoolean()); else if (Set.of("on", "off").contains(packs.getAsString())) tag.putBoolean("acceptTextures", packs.getAsString().equals("on")); }
				// metadata is only taken for servers not already saved
				compounds.add(tag); if (existing.add(entry.key())) metadata.put(entry.key(), meta);
			}
			// Writability is checked after validation, so parse errors are reported first.
			if (!services.writable()) throw new IOException("configuration read-only");
			int count = services.saved.merge(compounds); services.state.metadata.putAll(metadata); services.persist(); return count;
		} catch (JsonParseException | IllegalArgumentException | IllegalStateException | UnsupportedOperationException | NullPointerException ex) { throw new IOException("invalid JSON import; no input rows applied", ex); }
	}
	public static int importNbt(ClientServices services, Path file) throws IOException {
		if (!services.writable()) throw new IOException("configuration read-only"); if (!Files.isRegularFile(file)) throw new IOException("import file does not exist");
		DatRepository from = new DatRepository(file); List<CompoundTag> rows = from.compounds(); if (rows.size() > 20_000) throw new IOException("too many servers");
		// Every ip goes through Address.parse before any merge, so an exception there stops the
		// import with nothing merged; no metadata is taken here.
		for (CompoundTag c : rows) Address.parse(c.getStringOr("ip", "")); int count = services.saved.merge(rows); services.persist(); return count;
	}
	public static void exportJson(ClientServices services, Path file) throws IOException {
		destination(services, file); JsonObject root = new JsonObject(); root.addProperty("schema", 1); JsonArray rows = new JsonArray();
		// packs null or ask export as JSON null, otherwise true only for on, matching what
		// importJson reads back.
		for (Model.Entry entry : services.entries(Model.Tab.SAVED)) { JsonObject row = new JsonObject(); row.addProperty("name", entry.name); row.addProperty("address", entry.address); row.add("metadata", JsonStore.GSON.toJsonTree(entry.meta)); row.add("packs", entry.packs == null || entry.packs.equals("ask") ? JsonNull.INSTANCE : new JsonPrimitive(entry.packs.equals("on"))); rows.add(row); if (entry.icon != null) row.addProperty("icon", entry.icon); }
		root.add("servers", rows); JsonStore.atomic(file, JsonStore.GSON.toJson(root).getBytes(StandardCharsets.UTF_8), true);
	}
	public static void exportNbt(ClientServices services, Path file) throws IOException {
		destination(services, file); byte[] raw = services.saved.raw();
		// An empty raw list still gives a readable file: an NBT compound holding an empty servers
		// list.
		if (raw.length == 0) { CompoundTag empty = new CompoundTag(); empty.put("servers", new ListTag()); ByteArrayOutputStream bytes = new ByteArrayOutputStream(); NbtIo.write(empty, new DataOutputStream(bytes)); raw = bytes.toByteArray(); }
		JsonStore.atomic(file, raw, true);
	}
	public static void destination(ClientServices services, Path file) throws IOException {
		// With home /game/config/serverbrowser, the reserved file is /game/servers.dat, and paths
		// under home are refused unless inside its exports folder.
		Path target = file.toAbsolutePath().normalize(); Path home = services.home.toAbsolutePath().normalize();
		// refuse the game's servers.dat, the mod's own files outside exports, and symbolic links
		if (target.equals(home.getParent().getParent().resolve("servers.dat")) || (target.startsWith(home) && !target.startsWith(home.resolve("exports"))) || Files.isSymbolicLink(target)) throw new IOException("reserved destination");
	}
}
