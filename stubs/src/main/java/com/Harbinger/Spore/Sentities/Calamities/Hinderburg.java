// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Calamities;

import com.Harbinger.Spore.Core.SentitiesCalamities;
import com.Harbinger.Spore.Sentities.Projectile.BileBall;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

/**
 * The airship calamity: melee, shots, and bombing runs. bomb_timer is below 0 while idle; a run
 * starts at 0 when it has a target and counts up each tick; at {@link #CHARGE} it drops the nuke
 * and rests {@link #REST} ticks before the next run.
 */
public class Hinderburg extends CalamityMob implements RangedAttackMob {
    static final int CHARGE = 85;
    static final int REST = 200;

    private int bomb_timer = -1;
    private int rest;
    private boolean adapted;

    public Hinderburg(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!acts()) {
            return;
        }
        if (bomb_timer < 0) {
            if (--rest <= 0 && m_5448_() != null) {
                bomb_timer = 0;
            }
        } else if (++bomb_timer >= CHARGE) {
            SummonNuke();
            bomb_timer = -1;
            rest = REST;
        }
    }

    /** The nuke: every living entity but this one within 6 blocks below it is hurt. */
    private void SummonNuke() {
        for (LivingEntity hit : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82377_(6.0D, 64.0D, 6.0D),
                living -> living != this && living.m_20186_() <= m_20186_())) {
            hit.m_6469_(new DamageSource("explosion", this), 12.0F);
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        return super.m_7327_(target);
    }

    @Override
    protected boolean shoot(LivingEntity target) {
        return BileBall.fire(SentitiesCalamities.BILE_BALL, this, target) != null;
    }

    public boolean isAdapted() {
        return adapted;
    }
}
