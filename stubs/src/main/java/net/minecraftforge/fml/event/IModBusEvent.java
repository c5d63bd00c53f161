// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.fml.event;

/** Marks events posted on a mod's own event bus. */
public interface IModBusEvent {
}
