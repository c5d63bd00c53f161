/*
 * After GazenWaterLeapGoal's start method finishes, hands the goal instance to
 * GazenAnimationPayloads.leap. @Pseudo lets the target class be absent at build time, and both
 * method names are listed so either form of start matches.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.GazenAnimationPayloads;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.AI.CalamitiesAI.GazenWaterLeapGoal", remap = false)
public abstract class GazenVisualLeapMixin {
    @Inject(method = {"start()V", "m_8056_()V"}, at = @At("TAIL"), require = 1)
    private void spore_ai$leap(CallbackInfo ci) {
        GazenAnimationPayloads.leap(this);
    }
}
