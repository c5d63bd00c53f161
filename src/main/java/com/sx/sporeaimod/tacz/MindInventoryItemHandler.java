/*
 * Exposes the entity's MindGirlExpandableInventory as a Forge item handler limited to the first
 * unlockedSlots() slots. Each call fetches the inventory again from the entity. An index outside 0
 * to getSlots() - 1 reads as empty, is refused for insertion, or is ignored. Every real write ends
 * with m_6596_ on the inventory.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

public final class MindInventoryItemHandler implements IItemHandlerModifiable {
    private final HumanoidMindEntity entity;

    public MindInventoryItemHandler(HumanoidMindEntity entity) {
        this.entity = entity;
    }

    private MindGirlExpandableInventory inventory() {
        return entity.getMindInventory();
    }

    @Override
    public int getSlots() {
        return inventory().unlockedSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        // Slots past the unlocked count read as empty even if the inventory holds items there.
        if (slot < 0 || slot >= getSlots()) return ItemStack.f_41583_;
        return inventory().m_8020_(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getSlots()) return;
        inventory().m_6836_(slot, stack);
        inventory().m_6596_();
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Returns the part that did not fit. With simulate set, it computes the same remainder
        // without writing anything.
        if (slot < 0 || slot >= getSlots() || stack.m_41619_()) return stack;
        ItemStack existing = inventory().m_8020_(slot);
        if (existing.m_41619_()) {
            // An empty slot takes up to 64, the slot limit, with no check of the item's own stack
            // size.
            int moved = Math.min(getSlotLimit(slot), stack.m_41613_());
            if (!simulate) {
                ItemStack inserted = stack.m_41777_();
                inserted.m_41764_(moved);
                inventory().m_6836_(slot, inserted);
                inventory().m_6596_();
            }
            ItemStack remainder = stack.m_41777_();
            remainder.m_41774_(moved);
            return remainder;
        }
        // A non-empty slot only merges when m_150942_ accepts the pair. Otherwise the whole stack
        // comes back.
        if (!ItemStack.m_150942_(existing, stack)) return stack;

        // Example: 50 in the slot with a maximum of 64 leaves space 14. Inserting 20 moves 14 and
        // returns 6.
        int limit = Math.min(getSlotLimit(slot), existing.m_41741_());
        int space = limit - existing.m_41613_();
        if (space <= 0) return stack;

        int moved = Math.min(space, stack.m_41613_());
        if (!simulate) {
            // The stored stack is grown in place instead of being replaced.
            existing.m_41769_(moved);
            inventory().m_6596_();
        }
        ItemStack remainder = stack.m_41777_();
        remainder.m_41774_(moved);
        return remainder;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (slot < 0 || slot >= getSlots() || amount <= 0) return ItemStack.f_41583_;
        ItemStack existing = inventory().m_8020_(slot);
        if (existing.m_41619_()) return ItemStack.f_41583_;
        int extracted = Math.min(amount, existing.m_41613_());
        // Simulation returns a copy holding the extracted count and leaves the slot unchanged.
        if (simulate) return existing.m_255036_(extracted);
        ItemStack result = inventory().m_7407_(slot, extracted);
        inventory().m_6596_();
        return result;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Any stack is accepted in an unlocked slot. Only the index is checked.
        return slot >= 0 && slot < getSlots();
    }
}
