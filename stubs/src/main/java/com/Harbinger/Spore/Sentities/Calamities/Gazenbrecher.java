// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Calamities;

import com.Harbinger.Spore.Core.SentitiesCalamities;
import com.Harbinger.Spore.Sentities.AI.CalamitiesAI.GazenWaterLeapGoal;
import com.Harbinger.Spore.Sentities.Projectile.BileBall;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

/** The water calamity: swims, leaps out of the water at its target, shoots and bites. */
public class Gazenbrecher extends CalamityMob implements RangedAttackMob {
    private float tongueHp = 60.0F;
    private boolean adaptedToFire;

    public Gazenbrecher(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        f_21345_.m_25352_(2, new GazenWaterLeapGoal(this));
    }

    @Override
    public boolean m_7327_(Entity target) {
        return super.m_7327_(target);
    }

    @Override
    protected boolean shoot(LivingEntity target) {
        return BileBall.fire(SentitiesCalamities.BILE_BALL, this, target) != null;
    }

    public boolean isAdaptedToFire() {
        return adaptedToFire;
    }

    public float getTongueHp() {
        return tongueHp;
    }
}
