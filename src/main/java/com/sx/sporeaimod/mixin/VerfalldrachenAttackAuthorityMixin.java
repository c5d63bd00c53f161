package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindRideVerfallAchievementManager;
import com.sx.sporeaimod.SporeTargetProtection;
import com.sx.sporeaimod.VerfallAttackAuthority;
import com.sx.sporeaimod.VerfallIndependentHeadTargetSanitizer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the Verfalldrachen from attacking protected targets: rejected body and
 * head targets are cleared before each tick and after head allocation, and
 * ranged and melee attacks on protected targets are denied.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen", remap = false)
public abstract class VerfalldrachenAttackAuthorityMixin {
    /**
     * Runs before Spore's own tick, so rejected targets are gone before any tick logic reads them.
     */
    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"), remap = false)
    private void spore_ai$clearRejectedTargetsBeforeSporeTick(CallbackInfo callback) {
        Mob self = (Mob) (Object) this;
        SporeTargetProtection.clearRejectedVerfallBodyTarget(self);
        spore_ai$clearRejectedHeadTargets(self);
    }

    /**
     * Re-checks the head targets right after Spore allocated them, then reports
     * the settled allocation.
     */
    @Inject(method = "allocateTargetsForHeads", at = @At("RETURN"), remap = false)
    private void spore_ai$closeSameTickHeadReacquisition(CallbackInfo callback) {
        Mob self = (Mob) (Object) this;
        // Allocation can reassign protected targets within the same tick, so they are cleared
        // again right after it.
        spore_ai$clearRejectedHeadTargets(self);
        VerfallAttackAuthority.HeadTargetSnapshot heads =
                VerfallAttackAuthority.snapshotExactHeadTargets(self);
        // The snapshot is taken after clearing, so the achievement manager only sees allowed head
        // targets.
        MindRideVerfallAchievementManager.onVerfallHeadAllocationSettled(self, heads);
    }

    @Inject(method = {"performRangedAttack", "m_6504_"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void spore_ai$denyRangedAttackBeforeEffects(LivingEntity target, float selector,
                                                        CallbackInfo callback) {
        Mob self = (Mob) (Object) this;
        // Only attacks on protected targets are stopped. All other attacks continue unchanged.
        if (!SporeTargetProtection.shouldDenyVerfallAttack(self, target)) return;
        // Targets are cleared as well as cancelling, so the same protected target is not attacked
        // again next tick.
        SporeTargetProtection.clearRejectedVerfallBodyTarget(self);
        spore_ai$clearRejectedHeadTargets(self);
        callback.cancel();
    }

    @Inject(method = {"doHurtTarget", "m_7327_"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void spore_ai$denyMeleeAttackBeforeEffects(Entity target,
                                                       CallbackInfoReturnable<Boolean> callback) {
        Mob self = (Mob) (Object) this;
        if (!SporeTargetProtection.shouldDenyVerfallAttack(self, target)) return;
        SporeTargetProtection.clearRejectedVerfallBodyTarget(self);
        spore_ai$clearRejectedHeadTargets(self);
        // Returning false cancels the attack, and the caller sees a missed hit.
        callback.setReturnValue(false);
    }

    /** Clears head targets that may not be attacked and reports blocked friendly fire. */
    private static void spore_ai$clearRejectedHeadTargets(Mob self) {
        // Only exact head targets count toward the friendly-fire report. Independent head targets
        // cleared afterwards are not counted.
        int cleared = VerfallAttackAuthority.clearExactHeadTargets(self);
        // Independent head targets are judged one by one against the protection rules.
        VerfallIndependentHeadTargetSanitizer.clearProtectedTargets(
                self, candidate -> SporeTargetProtection.shouldDenyVerfallAttack(self, candidate));
        if (cleared > 0) {
            MindRideVerfallAchievementManager.onVerfallFriendlyFireBlocked(self);
        }
    }
}
