// Stand-in for Minecraft's language table: the en_us.json files of "minecraft" and every loaded mod.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Language {
    private static final Pattern MOD_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    private Language() {
        ClassLoader loader = Language.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        try {
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (InputStream in = mods.nextElement().openStream()) {
                    // The mod id is the first "id" match in the raw text, found by a regular
                    // expression and not by reading the JSON.
                    Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) {
                        namespaces.add(m.group(1));
                    }
                }
            }
            for (String ns : namespaces) {
                Enumeration<URL> files = loader.getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStreamReader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                            // A later file overwrites a key from an earlier one, so a mod's entry
                            // replaces the minecraft entry with the same key; a value that is not
                            // a string fails the whole load through the IllegalStateException
                            // below.
                            table.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read language files", e);
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    /** Unknown keys stay as the key itself, as in the game. */
    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    public String format(String key, Object... args) {
        String pattern = getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
