/*
 * Takes over RangedCombatGoal's per-tick combat and stopping, handing both to a
 * MindGunCombatControllerV2 built for the goal's entity. The constructor hook sets the goal's
 * flags to MOVE and LOOK and creates the controller. tick passes the entity's current m_5448_()
 * target to the controller. stop tells the controller to stop. Both then cancel the original
 * method bodies.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.tacz.MindGunCombatControllerV2;
import com.sx.sporeaimod.tacz.RangedCombatGoal;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RangedCombatGoal.class)
public abstract class RangedCombatGoalTaczMixin extends Goal {

    @Shadow(remap = false)
    @Final
    private HumanoidMindEntity entity;

    /**
     * One controller per goal instance, created when the goal is constructed and used by both tick
     * and stop.
     */
    @Unique
    private MindGunCombatControllerV2 sporeai$taczController;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void sporeai$setupCombatControl(HumanoidMindEntity entity, double speedModifier, double attackRange, CallbackInfo ci) {
        // Declares MOVE and LOOK through m_7021_, so the goal competes with other goals for
        // movement and looking.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        this.sporeai$taczController = new MindGunCombatControllerV2(entity);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void sporeai$taczTick(CallbackInfo ci) {
        if (this.sporeai$taczController != null) {
            // The target from m_5448_() is re-read every tick and passed as is, even when null.
            this.sporeai$taczController.tick(entity.m_5448_());
        }
        // The cancel is unconditional, so the original tick body never runs, even if no controller
        // exists.
        ci.cancel();
    }

    @Inject(method = "stop", at = @At("HEAD"), cancellable = true)
    private void sporeai$taczStop(CallbackInfo ci) {
        if (this.sporeai$taczController != null) {
            this.sporeai$taczController.stop();
        }
        // The original stop body is likewise always skipped. Cleanup happens only through the
        // controller.
        ci.cancel();
    }
}
