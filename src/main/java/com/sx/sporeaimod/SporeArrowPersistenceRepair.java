/*
 * Returns the given projectile stack unchanged, unless it is null or m_41619_ is true; in that
 * case a new Items.f_42412_ stack takes its place.
 */
package com.sx.sporeaimod;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SporeArrowPersistenceRepair {
    private SporeArrowPersistenceRepair() {
    }

    public static ItemStack normalizeProjectileStack(ItemStack projectileStack) {
        return projectileStack == null || projectileStack.m_41619_()
                ? new ItemStack(Items.f_42412_)
                : projectileStack;
    }
}
