// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots. */
public interface Container extends Clearable {
    /** getContainerSize */
    int m_6643_();

    /** getItem: the stack in the slot (EMPTY when none). */
    ItemStack m_8020_(int slot);

    /** removeItem: takes up to count items out of the slot. */
    ItemStack m_7407_(int slot, int count);

    /** removeItemNoUpdate: takes the whole stack out of the slot without marking the change. */
    ItemStack m_8016_(int slot);

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** setChanged */
    void m_6596_();

    /** stillValid: whether the player may still use this container. */
    boolean m_6542_(Player player);

    /** getMaxStackSize: the most items one slot holds. */
    default int m_6893_() {
        return 64;
    }

    /** startOpen */
    default void m_5856_(Player player) {
    }

    /** stopOpen */
    default void m_5785_(Player player) {
    }
}
