// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Receives a server menu's contents and changes, to mirror them on the player's client menu. */
public interface ContainerSynchronizer {
    void m_142589_(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried);

    void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack);

    void m_142529_(AbstractContainerMenu menu, ItemStack carried);
}
