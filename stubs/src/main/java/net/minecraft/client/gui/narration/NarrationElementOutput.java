// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.gui.narration;

/** Where a widget puts its narration; there is no narrator here, so nothing reads it. */
public interface NarrationElementOutput {
}
