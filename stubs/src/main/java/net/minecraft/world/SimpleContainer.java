// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A plain container of size slots, saved as a list of its non-empty stacks. */
public class SimpleContainer implements Container {
    private final int size;
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < size ? items[slot] : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        if (slot < 0 || slot >= size || items[slot].m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = items[slot].m_41620_(count);
        if (!taken.m_41619_()) {
            m_6596_();
        }
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = items[slot];
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        items[slot] = ItemStack.f_41583_;
        return stack;
    }

    /** Stores the stack, cut down to the container's slot limit. */
    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack;
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        m_6596_();
    }

    @Override
    public int m_6643_() {
        return size;
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        Arrays.fill(items, ItemStack.f_41583_);
        m_6596_();
    }

    /**
     * fromTag: clears the container, then adds each saved stack as addItem does (merging into
     * matching stacks first, then the first empty slot), so saved slot positions are not kept.
     */
    public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) {
                addItem(stack);
            }
        }
    }

    /** createTag: the non-empty stacks in slot order. */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (!stack.m_41619_()) {
                list.add(stack.m_41739_(new CompoundTag()));
            }
        }
        return list;
    }

    private ItemStack addItem(ItemStack offered) {
        ItemStack stack = offered.m_41777_();
        for (int i = 0; i < size && !stack.m_41619_(); i++) {
            ItemStack existing = m_8020_(i);
            if (ItemStack.m_150942_(existing, stack)) {
                int limit = Math.min(m_6893_(), existing.m_41741_());
                int moved = Math.min(stack.m_41613_(), limit - existing.m_41613_());
                if (moved > 0) {
                    existing.m_41769_(moved);
                    stack.m_41774_(moved);
                    m_6596_();
                }
            }
        }
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        for (int i = 0; i < size; i++) {
            if (m_8020_(i).m_41619_()) {
                m_6836_(i, stack.m_41777_());
                stack.m_41764_(0);
                break;
            }
        }
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }
}
