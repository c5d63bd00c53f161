// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * A player's inventory, in Minecraft's slot order: 0-8 hotbar, 9-35 main, 36-39 armour (feet to
 * head), 40 off hand. The selected hotbar slot is the main hand.
 */
public class Inventory implements Container {
    private static final int INVENTORY_SIZE = 36;
    private static final int ARMOR_START = 36;
    private static final int OFFHAND = 40;

    /** player */
    public final Player f_35978_;
    /** selected: the hotbar slot in the main hand */
    public int f_35977_;
    private final ItemStack[] slots = new ItemStack[41];

    public Inventory(Player player) {
        this.f_35978_ = player;
        m_6211_();
    }

    /** getSelected: the main-hand stack. */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? slots[f_35977_] : ItemStack.f_41583_;
    }

    /** The stack in the equipment slot (main hand = selected hotbar slot). */
    ItemStack getEquipment(EquipmentSlot slot) {
        return slots[equipmentIndex(slot)];
    }

    void setEquipment(EquipmentSlot slot, ItemStack stack) {
        slots[equipmentIndex(slot)] = stack == null ? ItemStack.f_41583_ : stack;
    }

    private int equipmentIndex(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> f_35977_;
            case OFFHAND -> OFFHAND;
            default -> ARMOR_START + slot.m_20749_();
        };
    }

    /**
     * add: as much of the stack as fits (first onto matching stacks, then into empty slots) moves
     * in; the given stack shrinks accordingly. True when some of it went in (in creative mode the
     * rest is destroyed and the answer is true).
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int before;
        do {
            before = stack.m_41613_();
            stack.m_41764_(addResource(stack));
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        if (stack.m_41613_() == before && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before;
    }

    public boolean add(ItemStack stack) {
        return m_36054_(stack);
    }

    /** Moves as much as fits into one slot; returns the count left over. */
    private int addResource(ItemStack stack) {
        int slot = slotWithRemainingSpace(stack);
        if (slot < 0) {
            slot = freeSlot();
        }
        if (slot < 0) {
            return stack.m_41613_();
        }
        int count = stack.m_41613_();
        int max = Math.min(stack.m_41741_(), m_6893_());
        ItemStack existing = slots[slot];
        if (existing.m_41619_()) {
            int moved = Math.min(count, max);
            slots[slot] = stack.m_255036_(moved);
            return count - moved;
        }
        int moved = Math.min(count, max - existing.m_41613_());
        if (moved <= 0) {
            return count;
        }
        existing.m_41769_(moved);
        return count - moved;
    }

    private boolean hasRemainingSpaceForItem(ItemStack existing, ItemStack stack) {
        return !existing.m_41619_() && ItemStack.m_150942_(existing, stack) && existing.m_41753_()
                && existing.m_41613_() < Math.min(existing.m_41741_(), m_6893_());
    }

    private int slotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(m_36056_(), stack)) {
            return f_35977_;
        }
        if (hasRemainingSpaceForItem(slots[OFFHAND], stack)) {
            return OFFHAND;
        }
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (hasRemainingSpaceForItem(slots[i], stack)) {
                return i;
            }
        }
        return -1;
    }

    private int freeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (slots[i].m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    /** dropAll: the player drops every stack (as on death). */
    public void m_36071_() {
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].m_41619_()) {
                f_35978_.drop(slots[i], true, false);
                slots[i] = ItemStack.f_41583_;
            }
        }
    }

    @Override
    public int m_6643_() {
        return slots.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        if (slot < 0 || slot >= slots.length || slots[slot].m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = slots[slot].m_41620_(count);
        if (slots[slot].m_41619_()) {
            slots[slot] = ItemStack.f_41583_;
        }
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        if (slot < 0 || slot >= slots.length) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = slots[slot];
        slots[slot] = ItemStack.f_41583_;
        return taken;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.length) {
            slots[slot] = stack == null ? ItemStack.f_41583_ : stack;
        }
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return !f_35978_.m_213877_() && player.m_20280_(f_35978_) <= 64.0D;
    }

    @Override
    public void m_6211_() {
        java.util.Arrays.fill(slots, ItemStack.f_41583_);
    }

    /** save: the non-empty stacks with their "Slot". */
    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].m_41619_()) {
                CompoundTag entry = slots[i].m_41739_(new CompoundTag());
                entry.m_128405_("Slot", i);
                list.add(entry);
            }
        }
        return list;
    }

    /** load */
    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            if (slot >= 0 && slot < slots.length) {
                slots[slot] = ItemStack.m_41712_(entry);
            }
        }
    }
}
