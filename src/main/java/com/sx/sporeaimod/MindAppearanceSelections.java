/*
 * Keeps each client-side per-entity appearance choice, keyed by the current world or server plus
 * the entity's mind id when known (else its entity UUID), saves those choices to a JSON file, and
 * loads and caches the custom models they name. Choices are read lazily once by init and the whole
 * map is rewritten on every change. identity records entity-to-mind mappings so a choice follows a
 * mind rather than one entity. openModel turns a selection into a model by using the global model,
 * a per-selection cache, or a failed set that reload clears.
 */
package com.sx.sporeaimod;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;

public final class MindAppearanceSelections {
    private static final Path FILE = OpenModelClient.ROOT.resolve("mind_selections.json");
    private static final Map<String, String> choices = new HashMap<>();
    /**
     * Maps entity UUID to its identity; when an entry exists key() uses the mind id, so every
     * entity of one mind shares one choice. Only logout clears it.
     */
    private static final Map<UUID, MindAppearanceIdentity.Identity> identities = new HashMap<>();
    private static final Map<String, OpenMindModel> models = new HashMap<>();
    /**
     * Selections whose load threw; openModel returns null for them without retrying until reload
     * clears the set.
     */
    private static final Set<String> failed = new HashSet<>();
    private static EntityRendererProvider.Context context;
    private static boolean initialized;
    /**
     * Incremented before each model load so each loaded model gets its own texture location, e.g.
     * per_mind_1, then per_mind_2.
     */
    private static int generation;

    public static void context(EntityRendererProvider.Context ctx) {
        context = ctx;
    }

    private static void init() {
        if (initialized) return;
        // Set before the read so a failed or partial read is not retried; reloadSettings resets it
        // to force a fresh read.
        initialized = true;
        try {
            if (Files.exists(FILE)) {
                for (Map.Entry<String, JsonElement> e : OpenModelAssets.read(FILE).entrySet()) {
                    choices.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger().warn("MIND_APPEARANCE settings read failed", e);
        }
    }

    private static String scope() {
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        if (server != null) return "world:" + server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        // Without an integrated server the scope is the f_105363_ string lower-cased with the ROOT
        // locale, or "disconnected" when there is no server data.
        ServerData data = mc.m_91089_();
        return "server:" + (data == null ? "disconnected" : data.f_105363_.toLowerCase(Locale.ROOT));
    }

    private static String key(UUID entity) {
        MindAppearanceIdentity.Identity id = identities.get(entity);
        // Example: in world folder /saves/A with a known mind M the key is
        // "world:/saves/A|mind:M"; with no identity it is "world:/saves/A|entity:<uuid>".
        return scope() + "|" + (id == null ? "entity:" + entity : "mind:" + id.mind());
    }

    public static void identity(MindAppearanceIdentity.Identity id) {
        init();
        String oldKey = key(id.entity());
        identities.put(id.entity(), id);
        String newKey = key(id.entity());
        // A choice made before the identity arrived moves from the entity key to the mind key, but
        // never overwrites a choice already stored for the mind.
        if (!oldKey.equals(newKey) && choices.containsKey(oldKey) && !choices.containsKey(newKey)) {
            choices.put(newKey, choices.remove(oldKey));
            save();
        }
        LogUtils.getLogger().info("MIND_APPEARANCE identity entity={} mind={}", id.entity(), id.mind());
    }

    public static String name(HumanoidMindEntity entity) {
        MindAppearanceIdentity.Identity id = identities.get(entity.m_20148_());
        return (id == null ? entity.m_5446_().getString() : id.name())
                + " · " + (id == null ? entity.m_20148_() : id.mind()).toString().substring(0, 6);
    }

    public static boolean hasOverride(UUID entity) {
        init();
        return choices.containsKey(key(entity));
    }

    public static String selected(UUID entity) {
        init();
        // With no stored choice the global selection applies when OpenModelClient is enabled;
        // otherwise "" is returned, which openModel treats as no model.
        return choices.getOrDefault(key(entity), OpenModelClient.enabled() ? OpenModelClient.selected() : "");
    }

    public static String selected(HumanoidMindEntity entity) {
        return selected(entity.m_20148_());
    }

    public static void choose(UUID entity, String value) {
        init();
        choices.put(key(entity), value);
        save();
    }

    public static void inherit(UUID entity) {
        init();
        choices.remove(key(entity));
        save();
    }

    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            // Writes a sibling .tmp file and then moves it over the target so the file is replaced
            // in one step; a failure is only logged and the in-memory choices stay.
            Path next = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            Files.writeString(next, new GsonBuilder().setPrettyPrinting().create().toJson(choices));
            Files.move(next, FILE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LogUtils.getLogger().warn("MIND_APPEARANCE settings save failed", e);
        }
    }

    public static OpenMindModel openModel(HumanoidMindEntity entity) {
        String selected = selected(entity);
        // An empty value or a "ysm:"-prefixed value yields no open model.
        if (selected.isEmpty() || selected.startsWith("ysm:")) return null;
        if (selected.equals(OpenModelClient.selected()) && OpenModelClient.model() != null) {
            return OpenModelClient.model();
        }
        // Without a renderer context nothing can load; this returns null without marking the
        // selection failed, so a later call may still load it.
        if (context == null || failed.contains(selected)) return null;
        if (models.containsKey(selected)) return models.get(selected);
        try {
            // toRealPath throws if the folder does not exist, so a missing folder lands in the
            // failed set.
            Path dir = OpenModelClient.ROOT.resolve(selected).normalize().toRealPath();
            // Only accept model folders strictly inside the model root
            if (!dir.startsWith(OpenModelClient.ROOT.toRealPath()) || dir.equals(OpenModelClient.ROOT.toRealPath())) {
                throw new IOException("Invalid model path");
            }
            ResourceLocation texture = new ResourceLocation("spore_ai", "open_models/per_mind_" + (++generation));
            OpenMindModel model = OpenModelAssets.load(dir, context, texture);
            models.put(selected, model);
            return model;
        } catch (Exception e) {
            failed.add(selected);
            LogUtils.getLogger().warn("MIND_APPEARANCE original fallback {}", selected, e);
            return null;
        }
    }

    public static void reload() {
        // Each cached model's texture location is passed to the client's m_118513_ call before the
        // cache and failed set are dropped.
        models.values().forEach(m -> Minecraft.m_91087_().m_91097_().m_118513_(m.texture));
        models.clear();
        failed.clear();
    }

    public static void logout() {
        reload();
        identities.clear();
    }

    public static void reloadSettings() {
        choices.clear();
        initialized = false;
        init();
    }
}
