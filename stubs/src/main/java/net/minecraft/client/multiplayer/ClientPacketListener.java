// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.multiplayer;

/** The client's connection to the server it plays on (here: the server of the same JVM). */
public class ClientPacketListener {
}
