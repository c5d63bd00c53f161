// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Calamities;

import java.util.Comparator;

import com.Harbinger.Spore.Sentities.BaseEntities.SelectorGoals;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * What the stand-in's calamities share: a target picked among the players within follow range,
 * chased on foot while {@link #walks()} (breaking the blocks in the way, as the infected do), struck
 * in melee (doHurtTarget) within reach, and shot at from afar by the calamities whose
 * {@link #shoot} fires. One strike or shot every {@link #COOLDOWN} ticks.
 */
public abstract class CalamityMob extends Monster {
    static final int COOLDOWN = 20;

    private boolean body;

    protected CalamityMob(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** registerGoals: the target pick, then the chase and attack. */
    @Override
    protected void m_8099_() {
        f_21346_.m_25352_(1, new PickTarget());
        f_21345_.m_25352_(3, new Engage());
    }

    /** Adds the body's chain of segments behind it, once (on the server). */
    protected void growBody(EntityType<CalamitySegment> segment, int count) {
        if (!body && !m_9236_().f_46443_) {
            body = true;
            CalamitySegment.spawnChain(this, segment, count);
        }
    }

    /** Whether this body acts on its own: on the server, with its AI on (not a NoAI or ridden mount). */
    protected boolean acts() {
        return !m_9236_().f_46443_ && !m_21525_();
    }

    /** Fires at the target from afar; false when this calamity has nothing to fire. */
    protected boolean shoot(LivingEntity target) {
        return false;
    }

    /** performRangedAttack (of the calamities that are a RangedAttackMob): fires {@link #shoot} at the target. */
    public void m_6504_(LivingEntity target, float power) {
        shoot(target);
    }

    /** The melee strike at the target: one doHurtTarget. */
    protected void strike(LivingEntity target) {
        m_7327_(target);
    }

    /** Whether the chase walks to the target (a flying or burrowing body moves itself). */
    protected boolean walks() {
        return true;
    }

    /** Squared melee reach: twice this body's width plus the target's. */
    protected double reach(LivingEntity target) {
        double reach = m_20205_() * 2.0D + target.m_20205_();
        return reach * reach;
    }

    /** A player in survival within follow range, alive. */
    boolean prey(LivingEntity candidate) {
        return prey(candidate, m_21133_(Attributes.f_22277_));
    }

    private boolean prey(LivingEntity candidate, double range) {
        return candidate instanceof Player player && player.m_6084_() && !player.m_7500_()
                && candidate.m_20280_(this) <= range * range;
    }

    /** The nearest prey within range, or null. */
    LivingEntity nearestPrey(double range) {
        return m_9236_().m_6443_(Player.class, m_20191_().m_82400_(range), player -> prey(player, range)).stream()
                .min(Comparator.comparingDouble(player -> player.m_20280_(this))).orElse(null);
    }

    /** Keeps the target while it stays prey, else takes the nearest prey. */
    private final class PickTarget extends Goal {
        @Override
        public boolean m_8036_() {
            LivingEntity target = m_5448_();
            return target == null || !prey(target);
        }

        /** One pick per start: it is asked again on the next check. */
        @Override
        public boolean m_8045_() {
            return false;
        }

        @Override
        public void m_8056_() {
            m_6710_(nearestPrey(m_21133_(Attributes.f_22277_)));
        }
    }

    /** Chases the target, strikes it within reach and shoots it from afar. */
    private final class Engage extends Goal {
        private int cooldown;

        @Override
        public boolean m_8036_() {
            return m_5448_() != null && m_5448_().m_6084_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = m_5448_();
            if (target == null) {
                return;
            }
            if (walks()) {
                m_21573_().m_5624_(target, 1.0D);
                SelectorGoals.breakInWay(CalamityMob.this, target);
            }
            if (--cooldown > 0) {
                return;
            }
            if (m_20280_(target) <= reach(target)) {
                m_6674_(InteractionHand.MAIN_HAND);
                strike(target);
                cooldown = COOLDOWN;
            } else if (shoot(target)) {
                cooldown = COOLDOWN * 2;
            }
        }
    }
}
