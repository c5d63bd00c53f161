package com.sx.sporeaimod;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The default (global) custom appearance of minds on this client: whether it is on, and which
 * model it uses. A model is "ysm:" + a YSM model id, or the name of a legacy model folder under
 * ROOT, loaded through OpenModelAssets. The setting is kept in ROOT/settings.json; per-mind
 * choices are MindAppearanceSelections'.
 */
@Mod.EventBusSubscriber(modid = "spore_ai", value = Dist.CLIENT)
public final class OpenModelClient {
    /** The legacy model folder, config/spore_ai/open_models; created when missing. */
    public static final Path ROOT = root();
    private static final Path SETTINGS = ROOT.resolve("settings.json");
    private static EntityRendererProvider.Context context;
    private static boolean settingsRead;
    private static boolean enabled;
    private static String selected = "";
    private static OpenMindModel model;
    private static ResourceLocation modelTexture;
    private static boolean failed;
    private static int generation;

    private OpenModelClient() {
    }

    private static Path root() {
        Path root = FMLPaths.CONFIGDIR.get().resolve("spore_ai/open_models").toAbsolutePath().normalize();
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            LogUtils.getLogger().warn("OPEN_MODEL folder could not be created: {}", root, e);
        }
        return root;
    }

    /** The renderer context models are baked with; a new one drops the loaded model so it is rebuilt. */
    public static void context(EntityRendererProvider.Context ctx) {
        context = ctx;
        release();
    }

    public static boolean enabled() {
        readSettings();
        return enabled;
    }

    public static void enabled(boolean value) {
        readSettings();
        enabled = value;
        save();
    }

    /** The global model, "" for none. */
    public static String selected() {
        readSettings();
        return selected;
    }

    /** Makes selection the global model, saves it and drops the previously loaded model. */
    public static void choose(String selection) {
        readSettings();
        selected = selection == null ? "" : selection;
        save();
        release();
    }

    /** Every model to choose from: the YSM models ("ysm:" ids) and the legacy folders, sorted. */
    public static List<String> models() {
        List<String> models = new ArrayList<>(NativeYsmMindBridge.models());
        try (Stream<Path> folders = Files.list(ROOT)) {
            folders.filter(Files::isDirectory).map(folder -> folder.getFileName().toString()).forEach(models::add);
        } catch (IOException e) {
            LogUtils.getLogger().warn("OPEN_MODEL folder could not be listed", e);
        }
        models.sort(null);
        return models;
    }

    /**
     * Rescans from disk: re-reads the global setting and the per-mind choices, releases every
     * loaded model and its texture, and lets failed models be tried again.
     */
    public static void reload() {
        release();
        settingsRead = false;
        MindAppearanceSelections.reloadSettings();
        MindAppearanceSelections.reload();
    }

    /**
     * The loaded legacy model of the global selection, loaded on first use; null for no
     * selection, a YSM selection, no renderer context yet or a model that failed to load (until
     * the next reload or choice).
     */
    public static OpenMindModel model() {
        String selection = selected();
        if (model != null || failed || context == null || selection.isEmpty() || selection.startsWith("ysm:")) {
            return model;
        }
        try {
            // Only folders strictly inside ROOT are accepted, after links are resolved.
            Path root = ROOT.toRealPath();
            Path folder = root.resolve(selection).normalize().toRealPath();
            if (!folder.startsWith(root) || folder.equals(root)) throw new IOException("Invalid model path");
            ResourceLocation texture = new ResourceLocation("spore_ai", "open_models/global_" + (++generation));
            model = OpenModelAssets.load(folder, context, texture);
            modelTexture = texture;
        } catch (Exception e) {
            failed = true;
            LogUtils.getLogger().warn("OPEN_MODEL original fallback {}", selection, e);
        }
        return model;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        MindAppearanceSelections.logout();
    }

    private static void release() {
        if (modelTexture != null) Minecraft.m_91087_().m_91097_().m_118513_(modelTexture);
        model = null;
        modelTexture = null;
        failed = false;
    }

    /** Reads settings.json once; a missing or broken file leaves the defaults (off, no model). */
    private static void readSettings() {
        if (settingsRead) return;
        settingsRead = true;
        enabled = false;
        selected = "";
        try {
            if (!Files.exists(SETTINGS)) return;
            JsonObject settings = OpenModelAssets.read(SETTINGS);
            enabled = settings.has("enabled") && settings.get("enabled").getAsBoolean();
            selected = settings.has("selected") ? settings.get("selected").getAsString() : "";
        } catch (Exception e) {
            LogUtils.getLogger().warn("OPEN_MODEL settings read failed", e);
        }
    }

    /** Written to a .tmp file first and then moved over the old file; failures are only logged. */
    private static void save() {
        JsonObject settings = new JsonObject();
        settings.addProperty("enabled", enabled);
        settings.addProperty("selected", selected);
        try {
            Files.createDirectories(ROOT);
            Path next = SETTINGS.resolveSibling(SETTINGS.getFileName() + ".tmp");
            Files.writeString(next, new GsonBuilder().setPrettyPrinting().create().toJson(settings));
            Files.move(next, SETTINGS, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LogUtils.getLogger().warn("OPEN_MODEL settings save failed", e);
        }
    }
}
