// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.inventory;

/** How a slot of a menu is clicked: a plain click (pick up or put down) or a shift-click (quick move). */
public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
