// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.network;

/** A network connection; the single-JVM stand-in hands packets over in process and has none. */
public class Connection {
}
