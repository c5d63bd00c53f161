// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Calamities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Stahl: saw-arm melee and jumps. Each swing sets the melee state to SAW and moves
 * animationOffset on; the state is IDLE again {@link #SWING} ticks later. It jumps at a target
 * between {@link #JUMP_MIN} and 16 blocks away, at most every {@link #JUMP_REST} ticks; the jump
 * offset counts the jump's ticks and is 0 on the ground.
 */
public class Stahlmorder extends CalamityMob {
    static final int SWING = 10;
    static final int JUMP_TIME = 20;
    static final int JUMP_REST = 80;
    static final double JUMP_MIN = 6.0D;

    /** The melee animation state; IDLE between swings. */
    public enum MeleeState { IDLE, SAW }

    /** Moves on with each swing. */
    public int animationOffset;
    private int swingTicks;
    private int jumpOffset;
    private int jumpRest;
    private MeleeState meleeState = MeleeState.IDLE;
    private float swordArmHp = 80.0F;

    public Stahlmorder(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        if (meleeState != MeleeState.IDLE && --swingTicks <= 0) {
            meleeState = MeleeState.IDLE;
        }
        jumpRest--;
        if (jumpOffset > 0) {
            jumpOffset = jumpOffset >= JUMP_TIME ? 0 : jumpOffset + 1;
            return;
        }
        LivingEntity target = m_5448_();
        if (acts() && target != null && jumpRest <= 0 && m_20270_(target) >= JUMP_MIN && m_20270_(target) <= 16.0D) {
            Vec3 toward = target.m_20182_().m_82546_(m_20182_());
            m_20256_(new Vec3(toward.f_82479_ * 0.1D, 0.6D, toward.f_82481_ * 0.1D));
            jumpOffset = 1;
            jumpRest = JUMP_REST;
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        meleeState = MeleeState.SAW;
        swingTicks = SWING;
        animationOffset++;
        return super.m_7327_(target);
    }

    public float getSwordArmHp() {
        return swordArmHp;
    }

    public int getJumpOffset() {
        return jumpOffset;
    }

    public MeleeState getMeleeState() {
        return meleeState;
    }
}
