/*
 * Stateless static helpers that wrap the TACZ gun API for living entities. Item checks go through
 * IGun.getIGunOrNull. Every state query or action fetches the entity's IGunOperator through
 * fromLivingEntity on each call.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * TACZ API wrapper for mind-girl combat.
 */
public final class TaczCompat {
    private TaczCompat() {
    }

    public static boolean isGun(ItemStack stack) {
        // The empty-stack check comes first, so an empty hand is never a gun.
        return !stack.m_41619_() && IGun.getIGunOrNull(stack) != null;
    }

    public static boolean isHoldingGun(LivingEntity entity) {
        return isGun(entity.m_21205_());
    }

    public static IGun getGun(ItemStack stack) {
        return IGun.getIGunOrNull(stack);
    }

    public static IGunOperator operator(LivingEntity entity) {
        return IGunOperator.fromLivingEntity(entity);
    }

    public static int getAmmo(ItemStack stack) {
        IGun gun = getGun(stack);
        // A non-gun stack counts as 0 ammo, which callers treat as needing a reload.
        return gun == null ? 0 : gun.getCurrentAmmoCount(stack);
    }

    public static boolean isReloading(LivingEntity entity) {
        ReloadState state = operator(entity).getSynReloadState();
        // A null state counts as not reloading.
        return state != null && state.getStateType() != ReloadState.StateType.NOT_RELOADING;
    }

    public static boolean isAiming(LivingEntity entity) {
        return operator(entity).getSynIsAiming();
    }

    public static float getAimingProgress(LivingEntity entity) {
        return operator(entity).getSynAimingProgress();
    }

    public static ShootResult shoot(LivingEntity entity, float pitch, float yaw) {
        // The suppliers return the pitch and yaw values passed into this call.
        return operator(entity).shoot(() -> pitch, () -> yaw);
    }

    public static void reload(LivingEntity entity) {
        operator(entity).reload();
    }

    public static void aim(LivingEntity entity, boolean aiming) {
        operator(entity).aim(aiming);
    }

    public static void bolt(LivingEntity entity) {
        operator(entity).bolt();
    }

    public static boolean isCombatReady(HumanoidMindEntity entity) {
        // Ready requires m_6084_, m_6097_ and a gun in the m_21205_ hand, all at once.
        return entity.m_6084_() && entity.m_6097_() && isHoldingGun(entity);
    }
}
