// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.resources.model;

/** The baked block and item models; there are none here. */
public class ModelManager {
}
