// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Calamities;

import com.Harbinger.Spore.Core.SentitiesCalamities;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

/**
 * The sea calamity, a head with a chain of body segments: melee, and a beam at a target up to
 * {@link #BEAM_RANGE} blocks away. Each attack's animation tick rises from 0 when the attack
 * starts until it ends after {@link #ANIMATION} ticks.
 */
public class Leviathan extends CalamityMob implements RangedAttackMob {
    static final int SEGMENTS = 4;
    static final int ANIMATION = 20;
    static final double BEAM_RANGE = 24.0D;

    private int attackAnimationTick;
    private int rangeAttackAnimationTick;

    public Leviathan(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        growBody(SentitiesCalamities.LEVIATHAN_SEG, SEGMENTS);
        if (m_9236_().f_46443_) {
            return;
        }
        attackAnimationTick = attackAnimationTick > 0 && attackAnimationTick < ANIMATION ? attackAnimationTick + 1 : 0;
        rangeAttackAnimationTick = rangeAttackAnimationTick > 0 && rangeAttackAnimationTick < ANIMATION
                ? rangeAttackAnimationTick + 1 : 0;
    }

    @Override
    public boolean m_7327_(Entity target) {
        attackAnimationTick = 1;
        return super.m_7327_(target);
    }

    /** The beam hurts the target directly. */
    @Override
    protected boolean shoot(LivingEntity target) {
        if (m_20270_(target) > BEAM_RANGE) {
            return false;
        }
        rangeAttackAnimationTick = 1;
        return target.m_6469_(new DamageSource("indirectMagic", this), 8.0F);
    }

    public int getAttackAnimationTick() {
        return attackAnimationTick;
    }

    public int getRangeAttackAnimationTick() {
        return rangeAttackAnimationTick;
    }
}
