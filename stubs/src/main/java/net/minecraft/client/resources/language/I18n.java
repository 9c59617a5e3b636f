// Stand-in of the game's translations: keys resolve from each mod's assets/<modid>/lang/en_us.json
// on the classpath, the mod ids read from META-INF/mods.toml, with %s arguments.
package net.minecraft.client.resources.language;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class I18n {
    private static Map<String, String> lang;
    private I18n() {}

    public static String get(String key, Object... args) {
        String format = language().getOrDefault(key, key);
        // A bad format gives back the raw text here, while the game's I18n puts "Format error: "
        // in front of it.
        try { return String.format(format, args); } catch (IllegalFormatException ex) { return format; }
    }

    private static synchronized Map<String, String> language() {
        if (lang != null) return lang;
        lang = new HashMap<>();
        ClassLoader loader = I18n.class.getClassLoader();
        try {
            for (URL toml : java.util.Collections.list(loader.getResources("META-INF/mods.toml"))) {
                Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
                while (id.find()) try (InputStream in = loader.getResourceAsStream("assets/" + id.group(1) + "/lang/en_us.json")) {
                    if (in != null) JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (IOException ignored) {}
        return lang;
    }
}
