// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** The mod whose code is running (construction, mod-bus events) and what it registers. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** The mod being loaded; fails outside construction and mod-bus event dispatch. */
    public ModContainer getActiveContainer() {
        if (activeContainer == null) {
            throw new IllegalStateException("No mod is being loaded at this point");
        }
        return activeContainer;
    }

    public String getActiveNamespace() {
        return activeContainer == null ? "minecraft" : activeContainer.getModId();
    }

    /** Runs the work with the container as the active mod (used by standin.ModLoader). */
    public void runAs(ModContainer container, Runnable work) {
        ModContainer previous = activeContainer;
        activeContainer = container;
        try {
            work.run();
        } finally {
            activeContainer = previous;
        }
    }

    public <T> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) {
        getActiveContainer().registerExtensionPoint(point, extension);
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        new ModConfig(type, spec, getActiveContainer());
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        new ModConfig(type, spec, getActiveContainer(), fileName);
    }
}
