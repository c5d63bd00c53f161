// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The en_us translations: the mod's assets/spore_ai/lang/en_us.json when it is on the class path,
 * plus the few vanilla keys the stand-in's own texts and the mod's screens use. Loaded once, on first use.
 */
public class Language {
    private static final String[] LANG_FILES = {"assets/spore_ai/lang/en_us.json"};
    private static final Map<String, String> VANILLA = Map.of(
            "options.on", "ON",
            "options.off", "OFF",
            "gui.back", "Back",
            "gui.done", "Done",
            "container.inventory", "Inventory");
    private static volatile Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load();
                language = instance;
            }
        }
        return language;
    }

    private static Language load() {
        Map<String, String> entries = new HashMap<>(VANILLA);
        Set<URL> files = new LinkedHashSet<>();
        for (ClassLoader loader : new ClassLoader[]{Thread.currentThread().getContextClassLoader(),
                Language.class.getClassLoader()}) {
            if (loader == null) continue;
            for (String name : LANG_FILES) {
                try {
                    Enumeration<URL> urls = loader.getResources(name);
                    while (urls.hasMoreElements()) files.add(urls.nextElement());
                } catch (IOException ignored) {
                    // An unreadable class path entry holds no translations.
                }
            }
        }
        for (URL url : files) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) entries.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Unreadable language file " + url, e);
            }
        }
        return new Language(entries);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    /** The translation, or the key itself. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }
}
