// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** A loading-stage event posted on each mod's bus. */
public class ModLifecycleEvent extends Event implements IModBusEvent {
    public ModLifecycleEvent() {
    }
}
