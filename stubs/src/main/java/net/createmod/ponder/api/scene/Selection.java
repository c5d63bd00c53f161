// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.ponder.api.scene;

/** A set of block positions in a ponder scene. */
public interface Selection {
}
