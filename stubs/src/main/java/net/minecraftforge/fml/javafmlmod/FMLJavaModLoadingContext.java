// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;

/** The active Java mod's context; valid while standin.ModLoader runs that mod's code. */
public class FMLJavaModLoadingContext {
    private final FMLModContainer container;

    FMLJavaModLoadingContext(FMLModContainer container) {
        this.container = container;
    }

    public static FMLJavaModLoadingContext get() {
        ModContainer active = ModLoadingContext.get().getActiveContainer();
        if (!(active instanceof FMLModContainer container)) {
            throw new IllegalStateException("The active mod is not a Java mod: " + active.getModId());
        }
        return new FMLJavaModLoadingContext(container);
    }

    public IEventBus getModEventBus() {
        return container.getEventBus();
    }
}
