package beldavex.rescreen.lang;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the loaded strings for the static lookups; every instance's load replaces this one shared
 * map, so changing any instance's language changes what translatable returns.
 */
public class Translation {

    private static Map<String, String> translations = new HashMap<>();

    /**
     * Must stay below the map's declaration: static fields initialize in order, and this
     * constructor's load clears that map.
     */
    private static final Translation INSTANCE = new Translation();
    
    private String language;

    private String translationFolderPath = "/assets/beldavex/lang/";

    public Translation() {
        this.language = "en_us";
        load(this.language);
    }

    public void setLanguage(String language) {
        this.language = language;
        load(language);
    }

    public void setTranslationFolder(String path) {
        this.translationFolderPath = path;
        load(this.language);
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Replaces the loaded translations with the JSON file for the given language
     * from the translation folder on the classpath; leaves them empty if it is missing.
     *
     * @param lang the language code
     */
    private void load(String lang) {
        // Cleared first so a missing file leaves the map empty and lookups fall back to the key.
        translations.clear();
        String langFile = String.format("%s%s.json", translationFolderPath, lang);

        InputStream inputStream = Translation.class.getResourceAsStream(langFile);
        if (inputStream != null) {
            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            translations = gson.fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), type);
        }
    }

    /**
     * Returns the translation for the key, or the key itself if there is none.
     *
     * @param key the key
     * @return the translated string
     */
    public static String translatable(String key) {
        return translations.getOrDefault(key, key);
    }

    /**
     * Returns the translation for the key, or the key itself if there is none,
     * formatted with the given arguments.
     *
     * @param key  the key
     * @param args the format arguments
     * @return the translated string
     */
    public static String translatable(String key, Object ... args) {
        String translated = translations.getOrDefault(key, key);
        // With no translation, the key itself becomes the format string.
        return String.format(translated, args);
    }

    public static Translation getInstance() {
        return INSTANCE;
    }
}
