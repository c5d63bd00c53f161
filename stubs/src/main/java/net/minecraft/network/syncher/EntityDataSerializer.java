// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.network.syncher;

/** The value type of a synced entity field (the stand-in does not send entity data over the wire). */
public interface EntityDataSerializer<T> {
}
