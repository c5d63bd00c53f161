// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.core;

/** A registry answering unknown ids and values with its default entry. */
public interface DefaultedRegistry<T> extends Registry<T> {
}
