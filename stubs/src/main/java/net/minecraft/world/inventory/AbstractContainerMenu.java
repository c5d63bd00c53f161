// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu open on a player: an ordered list of slots over one or more containers, and the stack the
 * player carries on the cursor. broadcastChanges hands each slot that changed since the last call
 * to the synchronizer (the link to the player's client copy of the menu), if one is set.
 */
public abstract class AbstractContainerMenu {
    /** slots */
    public final NonNullList<Slot> f_38839_ = NonNullList.create();
    /** containerId */
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private ItemStack lastCarried = ItemStack.f_41583_;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    /** checkContainerSize */
    protected static void m_38869_(Container container, int minimumSize) {
        int size = container.m_6643_();
        if (size < minimumSize) {
            throw new IllegalArgumentException("Container size " + size + " is smaller than expected " + minimumSize);
        }
    }

    /** addSlot: appends the slot and gives it its index in this menu. */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    /** getSlot */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /** getCarried */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    /** setSynchronizer: sends the full contents at once, then changes on each broadcastChanges. */
    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack copy = f_38839_.get(i).m_7993_().m_41777_();
            lastSlots.set(i, copy);
            items.add(copy.m_41777_());
        }
        lastCarried = carried.m_41777_();
        synchronizer.m_142589_(this, items, carried.m_41777_());
    }

    /** setItem: the client side receiving one slot's stack. */
    public void m_182406_(int slotIndex, int stateId, ItemStack stack) {
        m_38853_(slotIndex).m_5852_(stack);
    }

    /** broadcastChanges */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack current = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), current)) {
                ItemStack copy = current.m_41777_();
                lastSlots.set(i, copy);
                if (synchronizer != null) {
                    synchronizer.m_142074_(this, i, copy.m_41777_());
                }
            }
        }
        if (!ItemStack.m_41728_(lastCarried, carried)) {
            lastCarried = carried.m_41777_();
            if (synchronizer != null) {
                synchronizer.m_142529_(this, lastCarried.m_41777_());
            }
        }
    }

    /** slotsChanged: a container of this menu changed. */
    public void m_6199_(Container container) {
        m_38946_();
    }

    /**
     * clicked: a player's click on the slot. PICKUP with button 0 (left) or 1 (right): an empty
     * hand takes the slot's stack (right: half of it); a carried stack goes into the slot when it
     * may (left: all that fits, right: one), or is swapped with a different stack there, or picks
     * up more of the same stack the slot may not take. QUICK_MOVE moves the slot's stack with
     * quickMoveStack, again while something moved and the same item is left in the slot.
     */
    public void m_150399_(int slotIndex, int button, ClickType clickType, Player player) {
        Slot slot = m_38853_(slotIndex);
        if (clickType == ClickType.QUICK_MOVE) {
            for (ItemStack moved = m_7648_(player, slotIndex); !moved.m_41619_()
                    && moved.m_41720_() == slot.m_7993_().m_41720_(); ) {
                moved = m_7648_(player, slotIndex);
            }
            return;
        }
        ItemStack inSlot = slot.m_7993_();
        if (carried.m_41619_()) {
            if (!inSlot.m_41619_()) {
                carried = slot.m_6201_(button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2);
            }
        } else if (slot.m_5857_(carried)) {
            if (inSlot.m_41619_() || ItemStack.m_150942_(inSlot, carried)) {
                int room = slot.m_5866_(carried) - inSlot.m_41613_();
                int count = Math.min(button == 0 ? carried.m_41613_() : 1, room);
                if (count > 0) {
                    ItemStack put = carried.m_41620_(count);
                    if (!inSlot.m_41619_()) {
                        put.m_41769_(inSlot.m_41613_());
                    }
                    slot.m_5852_(put);
                }
            } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                slot.m_5852_(carried);
                carried = inSlot;
            }
        } else if (ItemStack.m_150942_(inSlot, carried)) {
            int count = Math.min(inSlot.m_41613_(), carried.m_41741_() - carried.m_41613_());
            if (count > 0) {
                carried.m_41769_(slot.m_6201_(count).m_41613_());
            }
        }
        slot.m_6654_();
    }

    public abstract boolean m_6875_(Player player);

    /** quickMoveStack (shift-click): moves the slot's stack elsewhere, returns what was moved or EMPTY. */
    public abstract ItemStack m_7648_(Player player, int index);

    /**
     * removed: the menu closes; on the server a carried stack goes back to the player's inventory,
     * or is dropped when it does not fit or the player is dead.
     */
    public void m_6877_(Player player) {
        if (player instanceof ServerPlayer && !carried.m_41619_()) {
            if (!player.m_6084_() || !player.m_150109_().m_36054_(carried)) {
                player.drop(carried, false);
            }
            carried = ItemStack.f_41583_;
        }
    }

    /**
     * moveItemStackTo: moves the stack into slots [start, end) (from the end when reverse): first
     * onto matching stacks, then into the first empty slot that accepts it. True if anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.m_41753_()) {
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack existing = slot.m_7993_();
                if (!existing.m_41619_() && ItemStack.m_150942_(stack, existing)) {
                    int total = existing.m_41613_() + stack.m_41613_();
                    int max = Math.min(slot.m_6641_(), stack.m_41741_());
                    if (total <= max) {
                        stack.m_41764_(0);
                        existing.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (existing.m_41613_() < max) {
                        stack.m_41774_(max - existing.m_41613_());
                        existing.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
