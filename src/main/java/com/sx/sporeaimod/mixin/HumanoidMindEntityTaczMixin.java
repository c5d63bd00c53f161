/*
 * Registers a RangedCombatGoal in each HumanoidMindEntity's goal selector, built with 1.0 and 64.0
 * as its two numeric arguments. Injecting at the tail means the entity's own goals are already
 * registered when it is added.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.tacz.RangedCombatGoal;

import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 将远程战斗 Goal 以优先级 0 注册进 HumanoidMindEntity 的目标选择器。
 */
@Mixin(HumanoidMindEntity.class)
public abstract class HumanoidMindEntityTaczMixin {

    @Inject(method = "registerGoals", at = @At("TAIL"))
    private void sporeai$addTaczRangedGoal(CallbackInfo ci) {
        HumanoidMindEntity self = (HumanoidMindEntity) (Object) this;
        GoalSelector selector = self.f_21345_;
        // 优先级 0 为最高优先级
        selector.m_25352_(0, new RangedCombatGoal(self, 1.0D, 64.0D));
    }
}
