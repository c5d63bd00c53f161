/*
 * A fixed 54-slot container of which only a leading run of slots is usable; that run is read live
 * from the supplier and clamped to between 9 and 54. The lookup, consume and insert helpers never
 * go past that boundary. Stacks with nowhere usable to go are parked in a second 54-slot recovery
 * container, which is saved with the main list and drained back into unlocked room on each load
 * and on each retryPendingRecovery call. Loading accepts the current schema, or an older ten-slot
 * list whose tenth slot is parked.
 */
package com.sx.sporeaimod.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public final class MindGirlExpandableInventory extends SimpleContainer {
    /**
     * Size of the backing container; the unlocked count is clamped to it, so larger supplier
     * values still reach only these 54 slots.
     */
    public static final int PUBLIC_SLOT_COUNT = 54;
    public static final int SCHEMA_VERSION = 1;

    private static final String SCHEMA_KEY = "MindGirlInventorySchemaVersion";
    private static final String RECOVERY_KEY = "LegacyInventoryRecovery";

    private final IntSupplier unlockedSlots;
    /**
     * Same size as the main container, so recoverLockedSlots can park every locked slot at once
     * when nothing is already pending.
     */
    private final SimpleContainer pendingRecovery = new SimpleContainer(PUBLIC_SLOT_COUNT);

    public MindGirlExpandableInventory(IntSupplier unlockedSlots) {
        super(PUBLIC_SLOT_COUNT);
        this.unlockedSlots = Objects.requireNonNull(unlockedSlots);
    }

    /**
     * Reads the supplier on every call and clamps the result: 0 gives 9, 30 gives 30, 100 gives
     * 54, so the first nine slots are always usable.
     */
    public int unlockedSlots() {
        return Math.max(9, Math.min(PUBLIC_SLOT_COUNT, unlockedSlots.getAsInt()));
    }

    public boolean isUnlocked(int slot) {
        return slot >= 0 && slot < unlockedSlots();
    }

    public int findUnlocked(Predicate<ItemStack> eligible) {
        Objects.requireNonNull(eligible);
        for (int slot = 0; slot < unlockedSlots(); slot++) {
            ItemStack stack = m_8020_(slot);
            if (!stack.m_41619_() && eligible.test(stack)) {
                return slot;
            }
        }
        return -1;
    }

    public boolean consumeOneUnlocked(int slot) {
        if (!isUnlocked(slot)) {
            return false;
        }
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_()) {
            return false;
        }
        stack.m_41774_(1);
        // A stack shrunk to zero is replaced with the shared empty stack, so the slot reads as
        // empty instead of holding a zero-count stack.
        if (stack.m_41619_()) {
            m_6836_(slot, ItemStack.f_41583_);
        }
        m_6596_();
        return true;
    }

    /**
     * Any out-of-range value, such as -1, excludes nothing; returns -1 when every other unlocked
     * slot is occupied.
     */
    public int firstEmptyUnlockedExcluding(int excludedSlot) {
        for (int slot = 0; slot < unlockedSlots(); slot++) {
            if (slot != excludedSlot && m_8020_(slot).m_41619_()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * A slot is full once it reaches the smaller of the container limit and the item's maximum; a
     * 16-max item at count 16 is full even if the container allows 64.
     */
    public boolean hasUnlockedCapacity() {
        for (int slot = 0; slot < unlockedSlots(); slot++) {
            ItemStack stack = m_8020_(slot);
            if (stack.m_41619_()
                    || stack.m_41613_() < Math.min(m_6893_(), stack.m_41741_())) {
                return true;
            }
        }
        return false;
    }

    public void saveInventory(CompoundTag compound) {
        compound.m_128365_("Inventory", m_7927_());
        compound.m_128405_(SCHEMA_KEY, SCHEMA_VERSION);
        compound.m_128365_(RECOVERY_KEY, pendingRecovery.m_7927_());
    }

    public void loadInventory(CompoundTag compound) {
        // Both containers are cleared first. A missing schema key reads as 0, which sends the data
        // down the legacy branch.
        m_6211_();
        pendingRecovery.m_6211_();
        if (compound.m_128451_(SCHEMA_KEY) >= SCHEMA_VERSION) {
            if (compound.m_128441_("Inventory")) {
                m_7797_(compound.m_128437_("Inventory", 10));
            }
            if (compound.m_128441_(RECOVERY_KEY)) {
                pendingRecovery.m_7797_(compound.m_128437_(RECOVERY_KEY, 10));
            }
            // Runs after both lists are read, so items saved in slots that are now locked join the
            // stacks already pending.
            recoverLockedSlots();
        } else if (compound.m_128441_("Inventory")) {
            // The older list is read as ten slots: slots 0 to 8 go straight into the first nine
            // slots, which are always unlocked, and slot 9 is parked in recovery.
            SimpleContainer legacy = new SimpleContainer(10);
            legacy.m_7797_(compound.m_128437_("Inventory", 10));
            for (int slot = 0; slot < 9; slot++) {
                m_6836_(slot, legacy.m_8020_(slot).m_41777_());
            }
            ItemStack hidden = legacy.m_8020_(9).m_41777_();
            if (!hidden.m_41619_()) {
                pendingRecovery.m_6836_(0, hidden);
            }
        }
        // Retried on both paths, so parked items move into any free unlocked room before the load
        // ends.
        retryPendingRecovery();
        m_6596_();
    }

    private void recoverLockedSlots() {
        for (int slot = unlockedSlots(); slot < PUBLIC_SLOT_COUNT; slot++) {
            ItemStack locked = m_8020_(slot);
            if (!locked.m_41619_()) {
                appendRecovery(locked.m_41777_());
                m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Takes the first empty recovery slot without merging stacks; throws once all 54 slots are
     * occupied.
     */
    private void appendRecovery(ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        for (int slot = 0; slot < pendingRecovery.m_6643_(); slot++) {
            if (pendingRecovery.m_8020_(slot).m_41619_()) {
                pendingRecovery.m_6836_(slot, stack);
                return;
            }
        }
        throw new IllegalStateException("Mind Girl recovery storage exhausted");
    }

    public void retryPendingRecovery() {
        for (int recoverySlot = 0; recoverySlot < pendingRecovery.m_6643_(); recoverySlot++) {
            ItemStack pending = pendingRecovery.m_8020_(recoverySlot);
            if (pending.m_41619_()) {
                continue;
            }
            // A copy is offered, and the slot is then overwritten with the remainder, which is
            // empty when everything fitted.
            ItemStack remainder = insertUnlocked(pending.m_41777_());
            pendingRecovery.m_6836_(recoverySlot, remainder);
        }
        pendingRecovery.m_6596_();
    }

    /**
     * Fills matching partial stacks up to their cap first, then empty unlocked slots. With a cap
     * of 64, offering 40 when slot 0 holds 50 of the same item puts 14 in slot 0 and 26 in the
     * first empty slot. The returned stack holds what did not fit.
     */
    public ItemStack insertUnlocked(ItemStack offered) {
        ItemStack pending = offered.m_41777_();
        for (int slot = 0; slot < unlockedSlots() && !pending.m_41619_(); slot++) {
            ItemStack existing = m_8020_(slot);
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, pending)) {
                continue;
            }
            int limit = Math.min(m_6893_(), existing.m_41741_());
            // The max(0, ...) stops a stack already above its cap from producing a negative move.
            int moved = Math.min(Math.max(0, limit - existing.m_41613_()), pending.m_41613_());
            if (moved > 0) {
                existing.m_41769_(moved);
                pending.m_41774_(moved);
            }
        }
        for (int slot = 0; slot < unlockedSlots() && !pending.m_41619_(); slot++) {
            if (!m_8020_(slot).m_41619_()) {
                continue;
            }
            int moved = Math.min(Math.min(m_6893_(), pending.m_41741_()), pending.m_41613_());
            ItemStack inserted = pending.m_255036_(moved);
            m_6836_(slot, inserted);
            pending.m_41774_(moved);
        }
        m_6596_();
        return pending;
    }

    /**
     * Takes every stack out of every slot, locked ones included, and then out of recovery, and
     * returns copies in an unmodifiable list.
     */
    public List<ItemStack> allContentsForDrop() {
        List<ItemStack> drops = new ArrayList<>();
        for (int slot = 0; slot < PUBLIC_SLOT_COUNT; slot++) {
            ItemStack stack = m_8016_(slot);
            if (!stack.m_41619_()) {
                drops.add(stack.m_41777_());
            }
        }
        for (int slot = 0; slot < pendingRecovery.m_6643_(); slot++) {
            ItemStack stack = pendingRecovery.m_8016_(slot);
            if (!stack.m_41619_()) {
                drops.add(stack.m_41777_());
            }
        }
        m_6596_();
        pendingRecovery.m_6596_();
        return List.copyOf(drops);
    }
}
