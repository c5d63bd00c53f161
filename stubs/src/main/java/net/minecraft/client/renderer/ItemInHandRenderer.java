// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.renderer;

/** Renders held items (first person and in hand layers); nothing is drawn here. */
public class ItemInHandRenderer {
}
