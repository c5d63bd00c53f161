// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Effect;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

/** Starvation (spore:starvation): each effect tick hurts its bearer by 1 + amplifier. */
public class Starvation extends MobEffect {
    public Starvation() {
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        entity.m_6469_(new DamageSource("starve"), 1.0F + amplifier);
    }
}
