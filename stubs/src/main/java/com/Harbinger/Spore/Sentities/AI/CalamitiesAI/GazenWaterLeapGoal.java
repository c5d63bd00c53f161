// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.AI.CalamitiesAI;

import com.Harbinger.Spore.Sentities.Calamities.Gazenbrecher;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * The Gazenbrecher's leap out of the water at a target on land within {@link #RANGE} blocks;
 * each start is one leap, then it rests {@link #REST} ticks.
 */
public class GazenWaterLeapGoal extends Goal {
    static final double RANGE = 16.0D;
    static final int REST = 60;

    private final Gazenbrecher gazenbrecher;
    private long nextLeap;

    public GazenWaterLeapGoal(Gazenbrecher gazenbrecher) {
        this.gazenbrecher = gazenbrecher;
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = gazenbrecher.m_5448_();
        return target != null && target.m_6084_() && gazenbrecher.m_20069_() && !target.m_20069_()
                && gazenbrecher.m_20270_(target) <= RANGE
                && gazenbrecher.m_9236_().m_46467_() >= nextLeap;
    }

    @Override
    public boolean m_8045_() {
        return false;
    }

    @Override
    public void m_8056_() {
        LivingEntity target = gazenbrecher.m_5448_();
        Vec3 toward = target.m_20182_().m_82546_(gazenbrecher.m_20182_());
        gazenbrecher.m_20256_(new Vec3(toward.f_82479_ * 0.15D, 1.0D, toward.f_82481_ * 0.15D));
        nextLeap = gazenbrecher.m_9236_().m_46467_() + REST;
    }
}
