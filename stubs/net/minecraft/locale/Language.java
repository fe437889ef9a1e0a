// Stand-in for Minecraft's Language: the en_us.json strings of the loaded mods' assets.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Language instance = new Language(new HashMap<String, String>());

    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void load(Collection<String> namespaces) {
        Map<String, String> strings = new HashMap<String, String>();
        for (String namespace : namespaces) {
            // Only mod assets on the classpath are read, so selected resource packs add no
            // strings, unlike the game, where their lang files take part.
            InputStream stream = Language.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json");
            if (stream == null) {
                continue;
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                Map<String, String> file = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
                strings.putAll(file);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        instance = new Language(strings);
    }

    /** A key with no string shows as itself. */
    public String getOrDefault(String key) {
        return strings.getOrDefault(key, key);
    }
}
