/*
 * Stops a HumanoidMindEntity from eating during gun combat. At the head of tick it aborts any meal
 * in progress, and every MindGirlExpandableInventory.getItem call inside tick is redirected to
 * return an empty stack. Both hooks use the same combat test, which each one recomputes: a target
 * that passes m_6084_, plus a gun held or carried per TaczCompatV2. Outside combat both hooks
 * leave behaviour unchanged.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;
import com.sx.sporeaimod.tacz.TaczCompatV2;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 持枪战斗期间的进食处理：
 * <ol>
 *   <li>战斗时取消正在进行的进食（eatingTicks）。</li>
 *   <li>tick 内对 MindGirlExpandableInventory 的读取一律返回空物品，
 *       使食物扫描找不到食物。</li>
 * </ol>
 */
@Mixin(HumanoidMindEntity.class)
public abstract class HumanoidMindEntityCombatFoodMixin {

    @Shadow(remap = false) private int eatingTicks;
    @Shadow(remap = false) private float pendingHeal;

    @Inject(method = "tick", at = @At("HEAD"))
    private void sporeai$interruptEatingForCombat(CallbackInfo ci) {
        HumanoidMindEntity self = (HumanoidMindEntity) (Object) this;
        // Returns early when the level's m_5776_ check is true.
        if (self.m_9236_().m_5776_()) return;
        boolean inCombat = self.m_5448_() != null && self.m_5448_().m_6084_()
                && (TaczCompatV2.isHoldingGun(self) || TaczCompatV2.hasGunInInventory(self));
        if (!inCombat) return;
        // 战斗期间中断进食，并清除待恢复的治疗量。
        if (eatingTicks > 0) {
            eatingTicks = 0;
            // Clearing pendingHeal together with eatingTicks means an interrupted meal grants none
            // of its queued healing.
            pendingHeal = 0f;
            self.m_5810_();
        }
    }

    /**
     * 战斗期间 tick 内读取物品栏时返回空物品。
     */
    @Redirect(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lcom/sx/sporeaimod/inventory/MindGirlExpandableInventory;getItem(I)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack sporeai$hideInventoryFromFoodScanner(
            MindGirlExpandableInventory container,
            int slot) {
        HumanoidMindEntity self = (HumanoidMindEntity) (Object) this;
        boolean inCombat = self.m_5448_() != null && self.m_5448_().m_6084_()
                && (TaczCompatV2.isHoldingGun(self) || TaczCompatV2.hasGunInInventory(self));
        // This covers every getItem call inside tick, not only the food scan, so any other slot
        // read in tick also sees an empty stack while in combat.
        if (inCombat) return ItemStack.f_41583_;
        return container.m_8020_(slot);
    }
}
