/*
 * Reads and writes the profile catalogue as JSON in the Forge config directory and keeps the
 * installed catalogue in a volatile field. get loads it lazily with double-checked locking on the
 * class, the same monitor that the static synchronized reload and save use. save writes a
 * temporary file, moves it into place and only then installs the catalogue. read never throws: an
 * unreadable file logs a warning and yields the empty catalogue.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * The server-side store of the AI profile catalogue: config/spore_ai-ai-profiles.json, holding
 * "providerProfiles" [{id, displayName, publicModelName, providerPreset, apiUrl, apiKey, model}]
 * and "requestProfiles" [{id, displayName, maxOutputTokensCap}]. Provider profiles are edited in
 * game by operators; request profiles in the file, then reloaded. Entries with a bad or duplicate
 * id are skipped. A missing file is an empty catalogue.
 */
public final class MindAIRoutingProfileConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE_NAME = "spore_ai-ai-profiles.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * This stays null until the first get, reload or save. Being volatile, it lets get's unlocked
     * fast path see a catalogue installed by another thread.
     */
    private static volatile MindAIRoutingProfileCatalog current;

    private MindAIRoutingProfileConfig() {
    }

    /** The loaded catalogue, read from the file on first use; never null. */
    public static MindAIRoutingProfileCatalog get() {
        MindAIRoutingProfileCatalog catalog = current;
        if (catalog == null) {
            // The re-check inside the lock makes only the first caller read the file. Because
            // reload and save hold the same class monitor, that first load cannot interleave with
            // them.
            synchronized (MindAIRoutingProfileConfig.class) {
                if (current == null) current = read();
                catalog = current;
            }
        }
        return catalog;
    }

    /** Re-reads the file and installs what it holds. */
    static synchronized MindAIRoutingProfileCatalog reload() {
        // A missing or unreadable file installs the empty catalogue here, so every selected
        // provider profile then resolves as gone.
        current = read();
        return current;
    }

    /** Writes the catalogue (through a temporary file) and installs it. */
    static synchronized void save(MindAIRoutingProfileCatalog catalog) throws IOException {
        JsonObject root = new JsonObject();
        JsonArray providers = new JsonArray();
        // Entries are written in id order, because the catalogue keeps its maps sorted by id. The
        // API key is written as a plain field.
        for (MindAIRoutingProfileCatalog.ProviderProfile profile : catalog.providerProfiles().values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", profile.id());
            entry.addProperty("displayName", profile.displayName());
            entry.addProperty("publicModelName", profile.publicModelName());
            entry.addProperty("providerPreset", profile.providerPreset());
            entry.addProperty("apiUrl", profile.apiUrl());
            entry.addProperty("apiKey", profile.apiKey());
            entry.addProperty("model", profile.model());
            providers.add(entry);
        }
        JsonArray requests = new JsonArray();
        for (MindAIRoutingProfileCatalog.RequestProfile profile : catalog.requestProfiles().values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", profile.id());
            entry.addProperty("displayName", profile.displayName());
            entry.addProperty("maxOutputTokensCap", profile.maxOutputTokensCap());
            requests.add(entry);
        }
        root.add("providerProfiles", providers);
        root.add("requestProfiles", requests);
        Path file = file();
        Files.createDirectories(file.getParent());
        // The temporary file sits in the same directory, so ATOMIC_MOVE is a rename: readers see
        // the old file or the new one, never a partial write. If the move throws, the IOException
        // propagates and current is left unchanged.
        Path temporary = file.resolveSibling(FILE_NAME + ".tmp");
        Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        current = catalog;
    }

    private static MindAIRoutingProfileCatalog read() {
        Path file = file();
        // A missing file is not an error; it gives the empty catalogue without a warning.
        if (!Files.isRegularFile(file)) return MindAIRoutingProfileCatalog.EMPTY;
        try {
            // getAsJsonObject throws IllegalStateException when the top-level value is not an
            // object; the catch below turns that into the empty catalogue.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, MindAIRoutingProfileCatalog.ProviderProfile> providers = new LinkedHashMap<>();
            for (JsonObject entry : objects(root, "providerProfiles")) {
                MindAIRoutingProfileCatalog.ProviderProfile profile = new MindAIRoutingProfileCatalog.ProviderProfile(
                        string(entry, "id"), string(entry, "displayName"), string(entry, "publicModelName"),
                        string(entry, "providerPreset"), string(entry, "apiUrl"), string(entry, "apiKey"),
                        string(entry, "model"));
                // The ProviderProfile constructor trims the id before it is validated, so " a "
                // counts as "a". putIfAbsent keeps the first entry with an id: for two entries
                // with id "a", the second is dropped. Entries with invalid ids are skipped.
                if (MindAIRoutingProfileCatalog.validProfileId(profile.id())) providers.putIfAbsent(profile.id(), profile);
            }
            Map<String, MindAIRoutingProfileCatalog.RequestProfile> requests = new LinkedHashMap<>();
            for (JsonObject entry : objects(root, "requestProfiles")) {
                // A missing or non-primitive cap reads as 0, and RequestProfile raises negative
                // caps to 0. A non-numeric string makes getAsInt throw NumberFormatException,
                // which the catch below turns into the empty catalogue for the whole file.
                int cap = entry.has("maxOutputTokensCap") && entry.get("maxOutputTokensCap").isJsonPrimitive()
                        ? entry.get("maxOutputTokensCap").getAsInt() : 0;
                MindAIRoutingProfileCatalog.RequestProfile profile = new MindAIRoutingProfileCatalog.RequestProfile(
                        string(entry, "id"), string(entry, "displayName"), cap);
                if (MindAIRoutingProfileCatalog.validProfileId(profile.id())) requests.putIfAbsent(profile.id(), profile);
            }
            return new MindAIRoutingProfileCatalog(providers, requests);
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("Could not read AI profiles from {}: {}", file, failure.toString());
            return MindAIRoutingProfileCatalog.EMPTY;
        }
    }

    /**
     * A missing name, or one whose value is not an array, gives an empty list; array elements that
     * are not objects are skipped.
     */
    private static Iterable<JsonObject> objects(JsonObject root, String name) {
        List<JsonObject> result = new ArrayList<>();
        if (root.has(name) && root.get(name).isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray(name)) {
                if (element.isJsonObject()) result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    private static String string(JsonObject entry, String name) {
        JsonElement value = entry.get(name);
        // Numbers and booleans come back as text, so an id of 42 reads as "42"; JSON null, objects
        // and arrays give "".
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }
}
