package com.sx.sporeaimod.behavior;

import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/**
 * The farm goal's view of a Mind's inventory: only unlocked slots are searched, taken from or
 * filled. A null inventory has no capacity, no seed and takes nothing.
 */
public final class MindFarmInventory {
    private MindFarmInventory() {
    }

    public static boolean hasCapacity(MindGirlExpandableInventory inventory) {
        return inventory != null && inventory.hasUnlockedCapacity();
    }

    /**
     * Returns the first unlocked slot holding a stack canPlant accepts, or -1.
     */
    public static int findSeed(MindGirlExpandableInventory inventory, Predicate<ItemStack> canPlant) {
        return inventory == null ? -1 : inventory.findUnlocked(canPlant);
    }

    public static boolean consumeOne(MindGirlExpandableInventory inventory, int slot) {
        return inventory != null && inventory.consumeOneUnlocked(slot);
    }

    /**
     * Returns what did not fit, never null; the given stack itself is not changed.
     */
    public static ItemStack insert(MindGirlExpandableInventory inventory, ItemStack stack) {
        return inventory == null ? stack : inventory.insertUnlocked(stack);
    }
}
