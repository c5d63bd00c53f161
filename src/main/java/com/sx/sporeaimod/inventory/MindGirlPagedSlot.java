/*
 * A slot that belongs to page index / 9 of the menu. It is active, and accepts items, only while
 * that page is shown and unlocked.
 */
package com.sx.sporeaimod.inventory;

import com.sx.sporeaimod.MindGirlMenu;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MindGirlPagedSlot extends Slot {
    private final MindGirlMenu menu;
    private final int index;
    private final int page;

    public MindGirlPagedSlot(final MindGirlMenu menu, final Container container, final int index, final int x, final int y) {
        super(container, index, x, y);
        this.menu = menu;
        this.index = index;
        this.page = index / 9;
    }

    @Override
    public boolean m_6659_() {
        // For index 20 this is page 2. The slot works only while currentPage is 2 and at least 3
        // pages are unlocked, since 20 < 27.
        return menu.currentPage() == page && index < menu.unlockedPages() * 9;
    }

    @Override
    public boolean m_5857_(final ItemStack stack) {
        return m_6659_() && super.m_5857_(stack);
    }
}
