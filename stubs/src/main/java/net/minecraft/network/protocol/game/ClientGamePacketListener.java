// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.network.protocol.game;

/** The client side of the game connection (no member is used). */
public interface ClientGamePacketListener {
}
