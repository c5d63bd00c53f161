/*
 * Builds the menu for a humanoid mind entity with 54 paged storage slots, six slots that read and
 * write the entity's own equipment, and then the player's 27 main and 9 hotbar slots, with index
 * constants marking each band. The client constructor finds the entity by id and UUID and starts
 * with an empty local container and default page counts. The server constructor takes the real
 * container and reads the unlocked page count from world data. setAuthoritativePage later replaces
 * the page state and clamps the current page, which shift-click transfers use to choose the nine
 * storage slots they fill.
 */
package com.sx.sporeaimod;

import com.mojang.datafixers.util.Pair;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;
import com.sx.sporeaimod.inventory.MindGirlInventoryCapacity;
import com.sx.sporeaimod.inventory.MindGirlPagedSlot;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;

public class MindGirlMenu extends AbstractContainerMenu {
    /**
     * Slot index bands follow the order slots are added: storage is 0–53, equipment is 54–59,
     * player main is 60–86 and the hotbar is 87–95, so PLAYER_END is 96, one past the last slot.
     */
    private static final int STORAGE_SLOT_COUNT = 54;
    private static final int EQUIPMENT_FIRST = STORAGE_SLOT_COUNT;
    private static final int PLAYER_FIRST = EQUIPMENT_FIRST + 6;
    private static final int PLAYER_MAIN_END = PLAYER_FIRST + 27;
    private static final int PLAYER_END = PLAYER_MAIN_END + 9;

    private final HumanoidMindEntity entity;
    private final Container container;
    private final int entityId;
    private final UUID bodyUuid;
    /**
     * Page state. currentPage is kept within 0..unlockedPages-1 by setAuthoritativePage, and each
     * paged storage slot is given this menu.
     */
    private int currentPage;
    private int unlockedPages;
    private int configuredMaximumPages;

    public MindGirlMenu(int containerId, Inventory playerInv,
                        int entityId, UUID bodyUuid) {
        // On the client the entity is null if the id does not resolve or its UUID differs. Storage
        // is a fresh empty 54-slot container, and unlocked pages start at 1 and the maximum at 3
        // until setAuthoritativePage replaces them.
        this(containerId, playerInv, findClientEntity(playerInv, entityId, bodyUuid),
                new SimpleContainer(STORAGE_SLOT_COUNT), entityId, bodyUuid, 1, 3);
    }

    public MindGirlMenu(int containerId, Inventory playerInv,
                        HumanoidMindEntity entity, Container container) {
        // On the server a null entity still gets id -1, so matches has values to compare. Page
        // counts come from world data and the capacity configuration.
        this(containerId, playerInv, entity, container,
                entity == null ? -1 : entity.m_19879_(),
                entity == null ? new UUID(0L, 0L) : entity.m_20148_(),
                serverUnlockedPages(entity), MindGirlInventoryCapacity.configuredMaximumPages());
    }

    private MindGirlMenu(int containerId, Inventory playerInv, HumanoidMindEntity entity,
                         Container container, int entityId, UUID bodyUuid, int unlockedPages,
                         int configuredMaximumPages) {
        super(Sporeai.MIND_GIRL_MENU.get(), containerId);
        this.entity = entity;
        this.container = container;
        this.entityId = entityId;
        this.bodyUuid = bodyUuid;
        this.currentPage = 0;
        // Raw counts pass through MindGirlInventoryCapacity before use, the same as in
        // setAuthoritativePage.
        this.unlockedPages = MindGirlInventoryCapacity.storedPages(unlockedPages);
        this.configuredMaximumPages = MindGirlInventoryCapacity.configuredPages(configuredMaximumPages);

        m_38869_(container, STORAGE_SLOT_COUNT);
        container.m_5856_(playerInv.f_35978_);

        // Each storage slot takes x from its column only and a fixed y of 109, so indexes 0, 9, 18
        // and so on share x 8; index 20, for example, has column 2 and x 44.
        for (int i = 0; i < STORAGE_SLOT_COUNT; i++) {
            int col = i % 9;
            this.m_38897_(new MindGirlPagedSlot(
                    this, container, i, 8 + col * 18, 109));
        }

        // Equipment slots fill indexes 54–59 in the order head, chest, legs, feet, main hand, off
        // hand, and the transfer loop relies on this contiguous range.
        this.m_38897_(equipmentSlot(entity, EquipmentSlot.HEAD, 8, 18));
        this.m_38897_(equipmentSlot(entity, EquipmentSlot.CHEST, 8, 36));
        this.m_38897_(equipmentSlot(entity, EquipmentSlot.LEGS, 8, 54));
        this.m_38897_(equipmentSlot(entity, EquipmentSlot.FEET, 8, 72));
        this.m_38897_(equipmentSlot(entity, EquipmentSlot.MAINHAND, 152, 54));
        this.m_38897_(equipmentSlot(entity, EquipmentSlot.OFFHAND, 152, 72));

        // Player inventory indexes 9–35 land at menu indexes 60–86, in three rows below the
        // storage row.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9,
                        8 + col * 18, 139 + row * 18));
            }
        }
        // Hotbar inventory indexes 0–8 land at menu indexes 87–95.
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, 197));
        }
    }

    /**
     * Returns the entity only if the id resolves to a HumanoidMindEntity whose UUID equals
     * bodyUuid. Otherwise it returns null, which gives locked equipment slots and makes the
     * validity check fail.
     */
    private static HumanoidMindEntity findClientEntity(Inventory playerInv, int entityId,
                                                       UUID bodyUuid) {
        if (playerInv.f_35978_.m_9236_().m_6815_(entityId)
                instanceof HumanoidMindEntity mind && mind.m_20148_().equals(bodyUuid)) {
            return mind;
        }
        return null;
    }

    /**
     * Returns 1 for a null entity, a level that is not a ServerLevel, or an entity with no mind
     * id. Otherwise it returns the page count stored in world data for that mind.
     */
    private static int serverUnlockedPages(HumanoidMindEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
            return 1;
        }
        UUID mindId = MindIdentityManager.peekMindId(entity);
        return mindId == null ? 1 : HiveWorldData.get(level.m_7654_().m_129783_())
                .getMindGirlInventoryPages(mindId);
    }

    /**
     * Without an entity, each equipment slot is backed by its own one-slot container, and both
     * overrides return false, so it accepts no item.
     */
    private Slot equipmentSlot(HumanoidMindEntity entity, EquipmentSlot equipmentSlot,
                               int x, int y) {
        if (entity != null) {
            return new EquipmentSlotWrapper(entity, equipmentSlot, x, y);
        }
        return new Slot(new SimpleContainer(1), 0, x, y) {
            @Override public boolean m_6659_() { return false; }
            @Override public boolean m_5857_(ItemStack stack) { return false; }
        };
    }

    public HumanoidMindEntity getEntity() { return entity; }

    public int currentPage() { return currentPage; }

    public int unlockedPages() { return unlockedPages; }

    public int configuredMaximumPages() { return configuredMaximumPages; }

    /**
     * The counts are normalised first, then the page is clamped: page 5 with 3 unlocked pages
     * becomes 2, and a negative page becomes 0. If the normalised count were 0, min would give -1
     * and max would lift it back to 0.
     */
    public void setAuthoritativePage(int page, int unlockedPages, int configuredMaximumPages) {
        this.unlockedPages = MindGirlInventoryCapacity.storedPages(unlockedPages);
        this.configuredMaximumPages = MindGirlInventoryCapacity
                .configuredPages(configuredMaximumPages);
        currentPage = Math.max(0, Math.min(this.unlockedPages - 1, page));
    }

    /**
     * True only when the container id, entity id and body UUID all agree, so a caller can tie
     * values to this exact menu.
     */
    public boolean matches(int containerId, int entityId, UUID bodyUuid) {
        return f_38840_ == containerId && this.entityId == entityId
                && this.bodyUuid.equals(bodyUuid);
    }

    /**
     * Stays valid only while the container check passes, the entity is non-null and passes
     * m_6084_, and its distance from the player is below 8.0.
     */
    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player)
                && entity != null && entity.m_6084_()
                && entity.m_20270_(player) < 8.0F;
    }

    /**
     * Shift-click transfer. It returns a copy of the original stack when something moved, or an
     * empty stack to stop.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return result;
        ItemStack stackInSlot = slot.m_7993_();
        result = stackInSlot.m_41777_();

        // From storage or equipment (index below 60), the stack goes into the player range, from
        // 60 up to the size of the slot list.
        if (index < PLAYER_FIRST) {
            if (!m_38903_(stackInSlot, PLAYER_FIRST, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            boolean handled = false;
            // Armor, swords, bows, shields and axes coming from the player first try each empty
            // equipment slot that accepts them, stopping at the first merge that succeeds.
            if (stackInSlot.m_41720_() instanceof ArmorItem
                    || stackInSlot.m_41720_() instanceof SwordItem
                    || stackInSlot.m_41720_() instanceof BowItem
                    || stackInSlot.m_41720_() instanceof ShieldItem
                    || stackInSlot.m_41720_() instanceof AxeItem) {
                for (int i = EQUIPMENT_FIRST; i < PLAYER_FIRST; i++) {
                    Slot s = f_38839_.get(i);
                    if (s.m_5857_(stackInSlot) && !s.m_6657_()) {
                        if (m_38903_(stackInSlot, i, i + 1, false)) {
                            handled = true;
                            break;
                        }
                    }
                }
            }
            // Otherwise only the nine storage slots of the current page are tried; page 2, for
            // example, covers indexes 18–26.
            int first = currentPage * 9;
            if (!handled
                    && !m_38903_(stackInSlot, first,
                    first + 9, false)) {
                // If the page is full, main inventory items move to the hotbar and hotbar items
                // move to the main inventory. If that also fails, an empty stack is returned so
                // nothing is reported as moved.
                if (index >= PLAYER_FIRST && index < PLAYER_MAIN_END) {
                    if (!m_38903_(stackInSlot, PLAYER_MAIN_END, PLAYER_END, false)) {
                        return ItemStack.f_41583_;
                    }
                } else if (index >= PLAYER_MAIN_END && index < PLAYER_END) {
                    if (!m_38903_(stackInSlot, PLAYER_FIRST, PLAYER_MAIN_END, false)) {
                        return ItemStack.f_41583_;
                    }
                }
            }
        }

        // An emptied source slot is set to empty; otherwise m_6654_ is called on it.
        if (stackInSlot.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return result;
    }

    /**
     * A change reported by this menu's own storage, when it is an expandable inventory, retries
     * any pending recovery.
     */
    @Override
    public void m_6199_(Container changed) {
        super.m_6199_(changed);
        if (changed == container && container instanceof MindGirlExpandableInventory inventory) {
            inventory.retryPendingRecovery();
        }
    }

    /**
     * After the superclass handling, the storage container is also given the closing player.
     */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        container.m_5785_(player);
    }

    /**
     * Ignores its backing one-slot container and reads, writes and splits directly against the
     * entity's equipment in eqSlot.
     */
    class EquipmentSlotWrapper extends Slot {
        private final HumanoidMindEntity entity;
        private final EquipmentSlot eqSlot;

        EquipmentSlotWrapper(HumanoidMindEntity entity, EquipmentSlot eqSlot, int x, int y) {
            super(new SimpleContainer(1), 0, x, y);
            this.entity = entity;
            this.eqSlot = eqSlot;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Empty stacks are refused. Armor slots take only the matching armor type, the chest
            // also takes one specific item, and the main hand and off hand take any non-empty
            // stack.
            if (stack.m_41619_()) return false;
            if (eqSlot == EquipmentSlot.HEAD) {
                return stack.m_41720_() instanceof ArmorItem a && a.m_266204_() == ArmorItem.Type.HELMET;
            } else if (eqSlot == EquipmentSlot.CHEST) {
                return stack.m_41720_() instanceof ArmorItem a && a.m_266204_() == ArmorItem.Type.CHESTPLATE
                        || stack.m_150930_(Items.f_42741_);
            } else if (eqSlot == EquipmentSlot.LEGS) {
                return stack.m_41720_() instanceof ArmorItem a && a.m_266204_() == ArmorItem.Type.LEGGINGS;
            } else if (eqSlot == EquipmentSlot.FEET) {
                return stack.m_41720_() instanceof ArmorItem a && a.m_266204_() == ArmorItem.Type.BOOTS;
            }
            return true;
        }

        @Override
        public ItemStack m_7993_() { return entity.m_6844_(eqSlot); }

        @Override
        public void m_5852_(ItemStack stack) {
            // Writes the stack onto the entity, then calls m_21409_ with 1.0 for the same slot.
            entity.m_8061_(eqSlot, stack);
            entity.m_21409_(eqSlot, 1.0f);
            m_6654_();
        }

        /**
         * Left empty because the contents live on the entity, not in the backing container.
         */
        @Override
        public void m_6654_() {
        }

        @Override
        public int m_6641_() { return 1; }

        @Override
        public ItemStack m_6201_(int amount) {
            // Splits from the live equipment stack. If that leaves the stack empty, the entity's
            // slot is cleared explicitly.
            ItemStack stack = entity.m_6844_(eqSlot);
            if (stack.m_41619_()) return ItemStack.f_41583_;
            ItemStack taken = stack.m_41620_(amount);
            if (stack.m_41619_()) entity.m_8061_(eqSlot, ItemStack.f_41583_);
            return taken;
        }

        @Override
        public Pair<ResourceLocation, ResourceLocation> m_7543_() {
            // The main hand has no background icon, so null is returned for it; the other slots
            // pair the same atlas location with a per-slot icon.
            ResourceLocation loc = switch (eqSlot) {
                case HEAD -> InventoryMenu.f_39693_;
                case CHEST -> InventoryMenu.f_39694_;
                case LEGS -> InventoryMenu.f_39695_;
                case FEET -> InventoryMenu.f_39696_;
                case OFFHAND -> InventoryMenu.f_39697_;
                default -> null;
            };
            return loc == null ? null : Pair.of(InventoryMenu.f_39692_, loc);
        }
    }
}
