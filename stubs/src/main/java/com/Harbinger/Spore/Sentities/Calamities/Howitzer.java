// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Calamities;

import com.Harbinger.Spore.Core.SentitiesCalamities;
import com.Harbinger.Spore.Sentities.Projectile.BileBall;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

/**
 * An artillery calamity: shots from afar, and an area melee that strikes every prey within reach
 * (one doHurtTarget for each).
 */
public class Howitzer extends CalamityMob implements RangedAttackMob {
    private float leftArmHp = 80.0F;
    private float rightArmHp = 80.0F;
    private boolean radioactive;

    public Howitzer(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_7327_(Entity target) {
        return super.m_7327_(target);
    }

    /** The area strike: the target and every other prey within 3 blocks of it, one doHurtTarget each. */
    @Override
    protected void strike(LivingEntity target) {
        m_7327_(target);
        for (LivingEntity other : m_9236_().m_6443_(LivingEntity.class, target.m_20191_().m_82400_(3.0D),
                candidate -> candidate != target && prey(candidate))) {
            m_7327_(other);
        }
    }

    @Override
    protected boolean shoot(LivingEntity target) {
        return BileBall.fire(SentitiesCalamities.BILE_BALL, this, target) != null;
    }

    public boolean isRadioactive() {
        return radioactive;
    }

    public float getLeftArmHp() {
        return leftArmHp;
    }

    public float getRightArmHp() {
        return rightArmHp;
    }
}
