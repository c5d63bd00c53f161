// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;

/** A Java @Mod: its own mod event bus and the instance constructed by standin.ModLoader. */
public class FMLModContainer extends ModContainer {
    private final IEventBus eventBus;
    private Object modInstance;

    public FMLModContainer(String modId) {
        super(new ModList.ModInfo(modId));
        this.eventBus = new EventBus("mod:" + modId);
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public Object getMod() {
        return modInstance;
    }

    public void setMod(Object instance) {
        modInstance = instance;
    }

    /** Posts a mod-bus event with this mod as the active one. */
    public void acceptEvent(Event event) {
        ModLoadingContext.get().runAs(this, () -> eventBus.post(event));
    }
}
