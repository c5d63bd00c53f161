/*
 * AI goal that runs gun combat through MindGunCombatControllerV2 while a live target and a
 * combat-ready entity are in range. It starts within attackRange but keeps running out to
 * attackRange + 8, so the goal does not flicker at the edge. It claims MOVE and LOOK. Each tick
 * the controller runs first, then the goal's own pathing is applied.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class RangedCombatGoal extends Goal {
    private final HumanoidMindEntity entity;
    private final double speedModifier;
    private final double attackRange;
    private final MindGunCombatControllerV2 controller;
    
    private int pathRecalculationCooldown;

    public RangedCombatGoal(HumanoidMindEntity entity, double speedModifier, double attackRange) {
        this.entity = entity;
        this.speedModifier = speedModifier;
        this.attackRange = attackRange;
        this.controller = new MindGunCombatControllerV2(entity);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = this.entity.m_5448_();
        // Squared distances avoid a square root. Both conditions are checked again every time the
        // goal is polled.
        return target != null && target.m_6084_() && TaczCompatV2.isCombatReady(this.entity) && this.entity.m_20280_(target) <= this.attackRange * this.attackRange;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.entity.m_5448_();
        return target != null && target.m_6084_() && TaczCompatV2.isCombatReady(this.entity) && this.entity.m_20280_(target) <= (this.attackRange + 8.0D) * (this.attackRange + 8.0D);
    }

    @Override
    public void m_8056_() {
        // At zero, the first tick beyond preferred distance pre-decrements to -1 and paths at
        // once.
        this.pathRecalculationCooldown = 0;
    }

    @Override
    public void m_8041_() {
        // Ending the goal drops aim and all movement so nothing lingers from combat.
        this.controller.stop();
        this.entity.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.entity.m_5448_();
        if (target == null) return;

        // Navigation calls below come after the controller's own movement calls in the same tick.
        this.controller.tick(target);

        double distanceSqr = this.entity.m_20280_(target);
        // Example: attackRange 32 gives 17.6, and any range from about 43.6 up is capped at 24.
        double preferredDistance = Math.min(24.0D, this.attackRange * 0.55D);

        if (distanceSqr > preferredDistance * preferredDistance) {
            // Beyond the preferred distance, a path is requested every 10 ticks.
            if (--this.pathRecalculationCooldown <= 0) {
                this.pathRecalculationCooldown = 10;
                this.entity.m_21573_().m_5624_(target, this.speedModifier);
            }
        } else if (!TaczCompatV2.isReloading(this.entity)) {
            this.entity.m_21573_().m_26573_();
        }
    }
}
