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

/** A siege calamity: melee, and shots fired from its tail while it has one. */
public class Sieger extends CalamityMob implements RangedAttackMob {
    private float tailHp = 100.0F;
    private boolean adapted;

    public Sieger(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_7327_(Entity target) {
        return super.m_7327_(target);
    }

    @Override
    protected boolean shoot(LivingEntity target) {
        return tailHp > 0 && BileBall.fire(SentitiesCalamities.BILE_BALL, this, target) != null;
    }

    public boolean isAdapted() {
        return adapted;
    }

    public float getTailHp() {
        return tailHp;
    }
}
