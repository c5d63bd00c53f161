/*
 * Connects humanoid mind entities to the TaCZ gun API by recognising gun stacks, putting a gun
 * into the MAINHAND slot from the offhand or the mind inventory, and passing shoot, reload, bolt,
 * aim and draw on to the entity's IGunOperator. Inventory lookups call retryPendingRecovery before
 * they scan slots. Slot choice depends on MindGunEngagementRules.displacedMainSlot, whose result
 * of -2 rules a slot out. The class keeps no state, and every method is static.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class TaczCompatV2 {
    private TaczCompatV2() {
    }

    public static boolean isGun(ItemStack stack) {
        // A stack counts as a gun only when the TaCZ API resolves an IGun for it.
        return !stack.m_41619_() && IGun.getIGunOrNull(stack) != null;
    }

    public static boolean isHoldingGun(LivingEntity entity) {
        return isGun(entity.m_21205_());
    }

    public static boolean hasGunInInventory(HumanoidMindEntity entity) {
        MindGirlExpandableInventory inv = entity.getMindInventory();
        inv.retryPendingRecovery();
        // The offhand is checked before the inventory scan, so a gun there is found without a slot
        // search.
        if (isGun(entity.m_6844_(EquipmentSlot.OFFHAND))) return true;
        return inv.findUnlocked(TaczCompatV2::isGun) >= 0;
    }

    public static boolean equipGunFromInventory(HumanoidMindEntity entity) {
        if (entity.isEating()) return false;
        if (isHoldingGun(entity)) return true;

        ItemStack offhand = entity.m_6844_(EquipmentSlot.OFFHAND);
        if (isGun(offhand)) {
            ItemStack previousMainhand = entity.m_21205_().m_41777_();
            entity.m_8061_(EquipmentSlot.MAINHAND, offhand.m_41777_());
            entity.m_8061_(EquipmentSlot.OFFHAND, previousMainhand);
            return true;
        }

        MindGirlExpandableInventory inv = entity.getMindInventory();
        inv.retryPendingRecovery();
        // This gives the lowest unlocked slot whose gun can be equipped without a -2 displacement
        // result, or -1 if there is none.
        int invSlot = findEquipableGunSlot(entity);
        if (invSlot < 0) return false;

        // The stack is read again from the slot and checked once more before anything is moved.
        ItemStack stack = inv.m_8020_(invSlot).m_41777_();
        if (stack.m_41619_() || !isGun(stack)) return false;

        ItemStack previousMainhand = entity.m_21205_().m_41777_();
        int stackCount = stack.m_41613_();
        // The arguments are the source slot, its stack count, whether the held item is empty, and
        // the first empty unlocked slot other than the source. A result of 0 or more is the slot
        // that receives the previously held item.
        int displacedMainSlot = MindGunEngagementRules.displacedMainSlot(
                invSlot, stackCount, previousMainhand.m_41619_(), inv.firstEmptyUnlockedExcluding(invSlot));
        // -2 means the current main-hand item cannot be displaced
        if (displacedMainSlot == -2) return false;

        // Only one item is equipped. A stack of 3 leaves 2 in the slot, and a stack of 1 leaves
        // the slot set to ItemStack.f_41583_.
        ItemStack equipped = stack.m_255036_(1);
        inv.m_6836_(invSlot, stackCount > 1 ? stack.m_255036_(stackCount - 1) : ItemStack.f_41583_);
        if (displacedMainSlot >= 0) inv.m_6836_(displacedMainSlot, previousMainhand.m_41777_());

        entity.m_8061_(EquipmentSlot.MAINHAND, equipped);
        inv.m_6596_();
        // If MAINHAND doesn't end up holding a gun, every move is undone. The displaced slot is
        // only cleared when it differs from invSlot, because invSlot already holds the restored
        // stack again.
        if (!isGun(entity.m_21205_())) {
            entity.m_8061_(EquipmentSlot.MAINHAND, previousMainhand.m_41777_());
            inv.m_6836_(invSlot, stack.m_41777_());
            if (displacedMainSlot >= 0 && displacedMainSlot != invSlot) inv.m_6836_(displacedMainSlot, ItemStack.f_41583_);
            inv.m_6596_();
            return false;
        }
        return true;
    }

    private static int findEquipableGunSlot(HumanoidMindEntity entity) {
        MindGirlExpandableInventory inv = entity.getMindInventory();
        inv.retryPendingRecovery();
        // Only indices below unlockedSlots() are scanned, from lowest to highest.
        for (int i = 0; i < inv.unlockedSlots(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (isGun(stack)
                    && MindGunEngagementRules.displacedMainSlot(
                            i, stack.m_41613_(), entity.m_21205_().m_41619_(), inv.firstEmptyUnlockedExcluding(i))
                            != -2)
                return i;
        }
        return -1;
    }

    public static int getAmmo(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        // A non-gun stack reports 0 ammo.
        return gun == null ? 0 : gun.getCurrentAmmoCount(stack);
    }

    public static IGunOperator operator(LivingEntity entity) {
        return IGunOperator.fromLivingEntity(entity);
    }

    public static boolean isReloading(LivingEntity entity) {
        ReloadState state = operator(entity).getSynReloadState();
        // A missing reload state is treated as not reloading.
        return state != null && state.getStateType() != ReloadState.StateType.NOT_RELOADING;
    }

    /**
     * This only checks whether a gun can be reached and moves no items.
     */
    public static boolean isCombatReady(HumanoidMindEntity entity) {
        return entity.m_6084_()
                && entity.m_6097_()
                && !entity.isEating()
                && (isHoldingGun(entity)
                        || isGun(entity.m_6844_(EquipmentSlot.OFFHAND))
                        || findEquipableGunSlot(entity) >= 0);
    }

    public static ShootResult shoot(LivingEntity entity, float pitch, float yaw) {
        // Pitch and yaw are captured once and supplied unchanged.
        return operator(entity).shoot(() -> pitch, () -> yaw);
    }

    public static void reload(LivingEntity entity) {
        operator(entity).reload();
    }

    public static void bolt(LivingEntity entity) {
        operator(entity).bolt();
    }

    public static void aim(LivingEntity entity, boolean aiming) {
        operator(entity).aim(aiming);
    }

    public static void draw(LivingEntity entity) {
        // The supplier reads the entity's held stack each time the operator asks for it.
        operator(entity).draw(entity::m_21205_);
    }

    public static boolean isDrawing(LivingEntity entity) {
        // A draw cooldown above zero means a draw is still in progress.
        return operator(entity).getSynDrawCoolDown() > 0;
    }
}
