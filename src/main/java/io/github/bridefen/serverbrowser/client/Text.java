/*
 * Builds translations under the server_browser key prefix and turns a server status description
 * into styled text. motd prefers the JSON description, converted by safeText, and falls back to
 * the plain motd string whenever parsing or conversion throws.
 */
package io.github.bridefen.serverbrowser.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.bridefen.serverbrowser.core.Model;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class Text {
	private Text() {}
	public static Component t(String key, Object... args) { return Component.translatable("server_browser." + key, args); }
	public static String s(String key, Object... args) { return I18n.get("server_browser." + key, args); }
	public static Component motd(Model.Status status) {
		if (status.descriptionJson() != null) { try { return safeText(JsonParser.parseString(status.descriptionJson()), 0); } catch (Exception ignored) {} }
		return Component.literal(status.motd());
	}
	private static MutableComponent safeText(JsonElement value, int depth) {
		// Recursion stops past depth 16, giving empty text for deeper nodes and for nulls.
		if (value == null || value.isJsonNull() || depth > 16) return Component.empty();
		// Strings, numbers and booleans become literal text capped at 2048 characters.
		if (value.isJsonPrimitive()) return Component.literal(value.getAsString().substring(0, Math.min(2048, value.getAsString().length())));
		if (value.isJsonArray()) {
			MutableComponent out = Component.empty(); int i = 0;
			// The check precedes the increment, so at most 65 elements are kept.
			for (JsonElement v : value.getAsJsonArray()) { if (i++ > 64) break; out.append(safeText(v, depth + 1)); }
			return out;
		}
		JsonObject obj = value.getAsJsonObject(); MutableComponent out = safeText(obj.get("text"), depth + 1);
		if (obj.has("color") && obj.get("color").isJsonPrimitive()) {
			String color = obj.get("color").getAsString();
			// Only #RRGGBB hex or one of the sixteen named colours is applied; any other colour is
			// ignored.
			if (color.matches("#[0-9a-fA-F]{6}")) out.withColor(Integer.parseInt(color.substring(1), 16));
			else if (List.of("black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white").contains(color)) out.withStyle(ChatFormatting.valueOf(color.toUpperCase(Locale.ROOT)));
		}
		if (obj.has("bold") && obj.get("bold").getAsBoolean()) out.withStyle(ChatFormatting.BOLD);
		if (obj.has("italic") && obj.get("italic").getAsBoolean()) out.withStyle(ChatFormatting.ITALIC);
		// Children under extra are appended after the object's own text.
		out.append(safeText(obj.get("extra"), depth + 1));
		return out;
	}
}
