// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.network.protocol;

/** A message to a connection's listener of type T; the stand-in hands packets over as objects. */
public interface Packet<T> {
}
