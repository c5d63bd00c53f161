// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The server's advancements. Stand-in: read on first request from the data packs on the class path,
 * data/<namespace>/advancements/<path>.json (display title and description, criterion names).
 */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Optional<Advancement>> loaded = new ConcurrentHashMap<>();

    /** getAdvancement: null when no such advancement exists. */
    public Advancement m_136041_(ResourceLocation id) {
        if (id == null) return null;
        return loaded.computeIfAbsent(id, ServerAdvancementManager::read).orElse(null);
    }

    private static Optional<Advancement> read(ResourceLocation id) {
        String name = "data/" + id.m_135827_() + "/advancements/" + id.m_135815_() + ".json";
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = context != null ? context : ServerAdvancementManager.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) return Optional.empty();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            DisplayInfo display = null;
            if (json.get("display") instanceof JsonObject shown) {
                display = new DisplayInfo(text(shown.get("title")), text(shown.get("description")));
            }
            Set<String> criteria = new LinkedHashSet<>();
            if (json.get("criteria") instanceof JsonObject named) criteria.addAll(named.keySet());
            return Optional.of(new Advancement(id, display, criteria));
        } catch (Exception malformed) {
            return Optional.empty();
        }
    }

    private static Component text(JsonElement element) {
        if (element == null || element.isJsonNull()) return Component.m_237119_();
        Component parsed = Component.Serializer.m_130701_(element.toString());
        return parsed == null ? Component.m_237119_() : parsed;
    }
}
