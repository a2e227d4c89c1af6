// Stand-in for the game's language loader: reads assets/dalvevex/lang/en_us.json from the classpath.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static final Map<String, String> TRANSLATIONS = load();

    private Language() {
    }

    /** The translation of a key, or the key itself when it has none. */
    public static String get(String key) {
        return TRANSLATIONS.getOrDefault(key, key);
    }

    public static boolean has(String key) {
        return TRANSLATIONS.containsKey(key);
    }

    private static Map<String, String> load() {
        Map<String, String> translations = new HashMap<>();
        try {
            // Only this mod's English file is read, whereas the game merges every namespace's file
            // for the chosen language over the English ones.
            Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/dalvevex/lang/en_us.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    Map<String, String> file = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
                    translations.putAll(file);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read the language files", exception);
        }
        return translations;
    }
}
