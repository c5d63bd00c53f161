/*
 * Checks two flying goals against the attack authority each time they try to continue. When a goal
 * is allowed to start, the authority's current target is cached on that goal instance. Each later
 * continuation check passes the cached target to the authority, which can end the goal early.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.VerfallAttackAuthority;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Remembers the target a flying goal started with and stops the goal once the
 * attack authority no longer allows it to continue.
 */
@Pseudo
@Mixin(targets = {
        "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen$DragonFlyByGoal",
        "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen$FlyAndOrbitTargetGoal"},
        remap = false)
public abstract class VerfalldrachenGoalLifecycleMixin {
    @Unique private Entity spore_ai$cachedAuthorityTarget;

    @Inject(method = {"canUse", "m_8036_"}, at = @At("RETURN"), remap = false)
    private void spore_ai$captureAuthoritativeTarget(CallbackInfoReturnable<Boolean> cir) {
        // A refused start stores null, so a target cached by an earlier run is never carried
        // forward.
        spore_ai$cachedAuthorityTarget = Boolean.TRUE.equals(cir.getReturnValue())
                ? VerfallAttackAuthority.currentTarget(this) : null;
    }

    @Inject(method = {"canContinueToUse", "m_8045_"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void spore_ai$stopRejectedOrStaleGoal(CallbackInfoReturnable<Boolean> cir) {
        // A false verdict forces the goal to stop; otherwise the goal's own canContinueToUse
        // result stands.
        if (!VerfallAttackAuthority.canContinueGoal(this, spore_ai$cachedAuthorityTarget)) {
            cir.setReturnValue(false);
        }
    }
}
