// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The server's advancements. Stand-in: read on first request from the data packs, the world's
 * (the folders in <world>/datapacks) first, then those on the class path (the mods'):
 * data/<namespace>/advancements/<path>.json (display title and description, criterion names).
 */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Optional<Advancement>> loaded = new ConcurrentHashMap<>();
    /** The world's datapacks folder; its folder packs come before the class path's. */
    private final Path datapacks;

    public ServerAdvancementManager(Path datapacks) {
        this.datapacks = datapacks;
    }

    /** getAdvancement: null when no such advancement exists. */
    public Advancement m_136041_(ResourceLocation id) {
        if (id == null) return null;
        return loaded.computeIfAbsent(id, this::read).orElse(null);
    }

    private Optional<Advancement> read(ResourceLocation id) {
        String name = "data/" + id.m_135827_() + "/advancements/" + id.m_135815_() + ".json";
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = context != null ? context : ServerAdvancementManager.class.getClassLoader();
        Path packed = null;
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> packs = Files.list(datapacks)) {
                packed = packs.sorted().map(pack -> pack.resolve(name)).filter(Files::isRegularFile).findFirst().orElse(null);
            } catch (IOException unreadable) {
                return Optional.empty();
            }
        }
        try (InputStream in = packed != null ? Files.newInputStream(packed) : loader.getResourceAsStream(name)) {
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
