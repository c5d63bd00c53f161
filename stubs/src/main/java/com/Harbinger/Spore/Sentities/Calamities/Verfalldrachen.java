// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Calamities;

import java.util.EnumSet;
import java.util.function.Consumer;

import com.Harbinger.Spore.Core.SentitiesCalamities;
import com.Harbinger.Spore.Sentities.Projectile.BileBall;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The three-headed flying calamity. Each head (tar, electrical, sonic) has hp and segments and
 * attacks once complete ({@link #COMPLETE} segments): every tick each head is given the body's
 * target or the nearest prey (allocateTargetsForHeads) and attacks it within {@link #HEAD_RANGE} blocks when its
 * charge is full, spending the charge (the tar head fires a TarBall, the electrical head strikes,
 * the sonic head blasts); charges refill by {@link #RECHARGE} a tick. With both wings it flies
 * (no gravity), orbits its target and makes fly-by runs at it. Its ranged attack charges dragon
 * fire for {@link #BREATH} ticks, then breathes it on the target within 16 blocks.
 */
public class Verfalldrachen extends CalamityMob implements RangedAttackMob {
    static final int COMPLETE = 7;
    static final float RECHARGE = 0.05F;
    static final double HEAD_RANGE = 24.0D;
    static final int BREATH = 40;

    private float tarHead = 60.0F;
    private float electricalHead = 60.0F;
    private float sonicHead = 60.0F;
    private int tarHeadSegment = COMPLETE;
    private int electricalHeadSegment = COMPLETE;
    private int sonicHeadSegment = COMPLETE;
    private float leftWing = 80.0F;
    private float rightWing = 80.0F;
    private float tarCharge;
    private float charge;
    private float sonicCharge;
    private int tarTargetId = -1;
    private int electricalTargetId = -1;
    private int sonicTargetId = -1;
    private boolean dragonFireCharge;
    private int breath;
    private int flapAnimationTicks;

    public Verfalldrachen(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        f_21345_.m_25352_(1, new DragonFlyByGoal(this));
        f_21345_.m_25352_(2, new FlyAndOrbitTargetGoal(this));
    }

    boolean flies() {
        return leftWing > 0 && rightWing > 0;
    }

    @Override
    protected boolean walks() {
        return !flies();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        m_20242_(flies());
        flapAnimationTicks = flies() ? (flapAnimationTicks + 1) % 20 : 0;
        tarCharge = Math.min(1.0F, tarCharge + RECHARGE);
        charge = Math.min(1.0F, charge + RECHARGE);
        sonicCharge = Math.min(1.0F, sonicCharge + RECHARGE);
        if (!acts()) {
            return;
        }
        if (dragonFireCharge && --breath <= 0) {
            dragonFireCharge = false;
            LivingEntity target = m_5448_();
            if (target != null && m_20270_(target) <= 16.0D) {
                target.m_6469_(new DamageSource("dragonBreath", this), 8.0F);
            }
        }
        allocateTargetsForHeads();
        headAttack(tarHead, tarHeadSegment, tarTargetId, this::performTarHeadAttack);
        headAttack(electricalHead, electricalHeadSegment, electricalTargetId, this::performElectricalHeadAttack);
        headAttack(sonicHead, sonicHeadSegment, sonicTargetId, this::performSonicHeadAttack);
    }

    /** Each living head takes the body's target, else the nearest prey within its range (-1 for none). */
    private void allocateTargetsForHeads() {
        LivingEntity target = m_5448_() != null ? m_5448_() : nearestPrey(HEAD_RANGE);
        int id = target == null ? -1 : target.m_19879_();
        tarTargetId = tarHead > 0 ? id : -1;
        electricalTargetId = electricalHead > 0 ? id : -1;
        sonicTargetId = sonicHead > 0 ? id : -1;
    }

    private void headAttack(float hp, int segment, int headTarget, Consumer<LivingEntity> attack) {
        if (hp > 0 && segment >= COMPLETE && m_9236_().m_6815_(headTarget) instanceof LivingEntity target
                && target.m_6084_() && m_20270_(target) <= HEAD_RANGE) {
            attack.accept(target);
        }
    }

    private void performTarHeadAttack(LivingEntity target) {
        if (tarCharge >= 1.0F) {
            tarCharge = 0.0F;
            BileBall.fire(SentitiesCalamities.TAR_BALL, this, target);
        }
    }

    private void performElectricalHeadAttack(LivingEntity target) {
        if (charge >= 1.0F) {
            charge = 0.0F;
            target.m_6469_(new DamageSource("lightningBolt", this), 6.0F);
        }
    }

    private void performSonicHeadAttack(LivingEntity target) {
        if (sonicCharge >= 1.0F) {
            sonicCharge = 0.0F;
            target.m_6469_(new DamageSource("sonic_boom", this), 6.0F);
        }
    }

    /** performRangedAttack: starts the dragon fire charge. */
    @Override
    public void m_6504_(LivingEntity target, float power) {
        dragonFireCharge = true;
        breath = BREATH;
    }

    @Override
    protected boolean shoot(LivingEntity target) {
        if (dragonFireCharge) {
            return false;
        }
        m_6504_(target, 1.0F);
        return true;
    }

    @Override
    public boolean m_7327_(Entity target) {
        return super.m_7327_(target);
    }

    public float getTarCharge() {
        return tarCharge;
    }

    public float getCharge() {
        return charge;
    }

    public float getSonicCharge() {
        return sonicCharge;
    }

    public float getTarHead() {
        return tarHead;
    }

    public int getTarHeadSegment() {
        return tarHeadSegment;
    }

    public float getElectricalHead() {
        return electricalHead;
    }

    public int getElectricalHeadSegment() {
        return electricalHeadSegment;
    }

    public float getSonicHead() {
        return sonicHead;
    }

    public int getSonicHeadSegment() {
        return sonicHeadSegment;
    }

    public float getLeftWing() {
        return leftWing;
    }

    public float getRightWing() {
        return rightWing;
    }

    public boolean getDragonFireCharge() {
        return dragonFireCharge;
    }

    public int getFlapAnimationTicks() {
        return flapAnimationTicks;
    }

    public int getElectricalTargetId() {
        return electricalTargetId;
    }

    public void setElectricalTargetId(int id) {
        electricalTargetId = id;
    }

    public int getSonicDataId() {
        return sonicTargetId;
    }

    public void setSonicTargetId(int id) {
        sonicTargetId = id;
    }

    public int getTarDataId() {
        return tarTargetId;
    }

    public void setTarTargetId(int id) {
        tarTargetId = id;
    }

    /** Steers the flying dragon with the given motion toward a point. */
    private static void steer(Verfalldrachen dragon, Vec3 point, double speed) {
        dragon.m_20256_(point.m_82546_(dragon.m_20182_()).m_82541_().m_82490_(speed));
    }

    /** A run straight at the target, every {@link #EVERY} ticks, until within 3 blocks or 60 ticks. */
    public static class DragonFlyByGoal extends Goal {
        static final int EVERY = 100;
        private final Verfalldrachen dragon;
        private long nextRun;
        private int ticks;

        public DragonFlyByGoal(Verfalldrachen dragon) {
            this.dragon = dragon;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = dragon.m_5448_();
            return target != null && target.m_6084_() && dragon.flies() && dragon.m_9236_().m_46467_() >= nextRun;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = dragon.m_5448_();
            return target != null && target.m_6084_() && dragon.flies() && ticks < 60 && dragon.m_20270_(target) > 3.0F;
        }

        @Override
        public void m_8056_() {
            ticks = 0;
            nextRun = dragon.m_9236_().m_46467_() + EVERY;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            ticks++;
            steer(dragon, dragon.m_5448_().m_20182_(), 0.8D);
        }
    }

    /** Circles the target {@link #RADIUS} blocks out and 8 blocks above it. */
    public static class FlyAndOrbitTargetGoal extends Goal {
        static final double RADIUS = 12.0D;
        private final Verfalldrachen dragon;
        private double angle;

        public FlyAndOrbitTargetGoal(Verfalldrachen dragon) {
            this.dragon = dragon;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = dragon.m_5448_();
            return target != null && target.m_6084_() && dragon.flies();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            angle += 0.05D;
            steer(dragon, dragon.m_5448_().m_20182_().m_82520_(Math.cos(angle) * RADIUS, 8.0D,
                    Math.sin(angle) * RADIUS), 0.6D);
        }
    }
}
