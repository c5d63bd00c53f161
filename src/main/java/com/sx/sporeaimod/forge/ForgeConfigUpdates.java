/*
 * save finds the loaded ModConfig built from the given spec, then runs the caller's edits and the
 * spec's save under one lock. A config that is not a FileConfig is its own lock. A FileConfig must
 * be NightConfig's autosave wrapper, and the lock becomes the object in its fileConfig field,
 * which must be the write-sync config; any other shape throws IllegalStateException instead.
 */
package com.sx.sporeaimod.forge;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Objects;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

/** Applies config edits and saves them while holding the monitor of the underlying file config. */
public final class ForgeConfigUpdates {
    private static final String AUTOSAVE =
            "com.electronwill.nightconfig.core.file.AutosaveCommentedFileConfig";
    private static final String WRITE_SYNC =
            "com.electronwill.nightconfig.core.file.WriteSyncFileConfig";

    private ForgeConfigUpdates() {}

    public static void save(ForgeConfigSpec spec, Runnable edits) {
        // Searches the config sets of every type, matching by spec identity and taking the first
        // hit; no match means the spec has not been loaded.
        ModConfig loaded = ConfigTracker.INSTANCE.configSets().values().stream()
                .flatMap(Collection::stream)
                .filter(config -> config.getSpec() == spec)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Configuration is not loaded"));
        CommentedConfig config = Objects.requireNonNull(loaded.getConfigData(), "Configuration is not loaded");
        saveLocked(config, edits, spec::save);
    }

    static void saveLocked(CommentedConfig config, Runnable edits, Runnable save) {
        // Edits run before save within one hold of the lock; if edits throw, save does not run.
        synchronized (reloadMonitor(config)) {
            edits.run();
            save.run();
        }
    }

    private static Object reloadMonitor(CommentedConfig config) {
        if (!(config instanceof FileConfig)) return config;
        if (!config.getClass().getName().equals(AUTOSAVE))
            throw new IllegalStateException("Unsupported NightConfig file wrapper");
        try {
            // The wrapped config is read from a non-public field by name; trySetAccessible returns
            // false rather than throwing when access is denied.
            Field delegateField = config.getClass().getDeclaredField("fileConfig");
            if (!delegateField.trySetAccessible())
                throw new IllegalStateException("NightConfig reload monitor is inaccessible");
            Object delegate = delegateField.get(config);
            if (delegate == null || !delegate.getClass().getName().equals(WRITE_SYNC))
                throw new IllegalStateException("NightConfig file writes are not synchronous");
            return delegate;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot resolve NightConfig reload monitor", failure);
        }
    }
}
