// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Calamities;

import com.Harbinger.Spore.Core.SentitiesCalamities;
import com.Harbinger.Spore.Sentities.Projectile.BileBall;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The kraken calamity. A melee hit grabs the victim in a free arm (it rides the kraken) for
 * {@link #HOLD} ticks; it fires harpoons; a target in water gets a maelstrom: the vortex is set
 * at the target, and after {@link #WARNING} ticks it pulls every other living entity within 8
 * blocks toward it for {@link #MAELSTROM} ticks.
 */
public class Grakensenker extends CalamityMob implements RangedAttackMob {
    static final int HOLD = 60;
    static final int WARNING = 40;
    static final int MAELSTROM = 100;

    private int rightArmEntity;
    private int leftArmEntity;
    private int rightHold;
    private int leftHold;
    private BlockPos vortex = BlockPos.f_121853_;
    private int vortexTimeOut;
    private int maelstrom;
    private boolean adaptation;

    public Grakensenker(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        if (rightArmEntity > 0 && --rightHold <= 0) {
            rightArmEntity = release(rightArmEntity);
        }
        if (leftArmEntity > 0 && --leftHold <= 0) {
            leftArmEntity = release(leftArmEntity);
        }
        LivingEntity target = m_5448_();
        if (vortex.equals(BlockPos.f_121853_)) {
            if (acts() && target != null && target.m_20069_()) {
                vortex = target.m_20183_();
                vortexTimeOut = WARNING;
            }
        } else if (vortexTimeOut > 0) {
            vortexTimeOut--;
        } else if (++maelstrom > MAELSTROM) {
            vortex = BlockPos.f_121853_;
            maelstrom = 0;
        } else {
            Vec3 centre = Vec3.m_82512_(vortex);
            for (LivingEntity caught : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82383_(
                    centre.m_82546_(m_20182_())).m_82400_(8.0D), living -> living != this)) {
                caught.m_20256_(centre.m_82546_(caught.m_20182_()).m_82541_().m_82490_(0.2D));
            }
        }
    }

    /** Lets the held entity go; the arm is empty (0) afterwards. */
    private int release(int held) {
        Entity victim = m_9236_().m_6815_(held);
        if (victim != null && victim.m_20202_() == this) {
            victim.m_8127_();
        }
        return 0;
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity victim && victim.m_6084_() && victim.m_20202_() != this) {
            if (rightArmEntity <= 0 && victim.m_7998_(this, true)) {
                rightArmEntity = victim.m_19879_();
                rightHold = HOLD;
            } else if (leftArmEntity <= 0 && victim.m_7998_(this, true)) {
                leftArmEntity = victim.m_19879_();
                leftHold = HOLD;
            }
        }
        return hit;
    }

    @Override
    protected boolean shoot(LivingEntity target) {
        return BileBall.fire(SentitiesCalamities.HARPOON, this, target) != null;
    }

    public boolean getAdaptation() {
        return adaptation;
    }

    public int getRightArmEntity() {
        return rightArmEntity;
    }

    public int getLeftArmEntity() {
        return leftArmEntity;
    }

    public BlockPos getVortexVector() {
        return vortex;
    }

    public int getVortexTimeOut() {
        return vortexTimeOut;
    }
}
