/*
 * Adds a MindGirlSleepGoal at priority 1 to each HumanoidMindEntity's goal selector after
 * registerGoals returns, so the goal sits alongside the entity's own goals. Because lower numbers
 * win in a GoalSelector, it ranks below any priority 0 goal.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindGirlSleepGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidMindEntity.class)
public abstract class HumanoidMindEntitySleepMixin {

    @Inject(method = "registerGoals", at = @At("RETURN"))
    private void sporeai$addSleepGoal(CallbackInfo ci) {
        HumanoidMindEntity self = (HumanoidMindEntity) (Object) this;
        self.f_21345_.m_25352_(1, new MindGirlSleepGoal(self));
    }
}
