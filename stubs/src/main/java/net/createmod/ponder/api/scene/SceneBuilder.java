// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.ponder.api.scene;

/** Scripts a ponder scene (its steps are not played here). */
public interface SceneBuilder {
}
