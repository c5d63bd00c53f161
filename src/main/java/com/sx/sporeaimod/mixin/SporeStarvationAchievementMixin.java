/*
 * Redirects the hurt call in the starvation effect's tick. The real damage still happens and its
 * result is returned unchanged, while the achievement manager hears only of hits that hurt
 * accepted.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindSporeLifecycleAchievementManager;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Observes Spore starvation damage that actually lands, without changing the
 * native status ticker, and reports it to the lifecycle achievement manager.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Effect.Starvation", remap = false)
public abstract class SporeStarvationAchievementMixin {
    /**
     * With require = 0 the mixin loads even without a matching call; in that case nothing is
     * reported.
     */
    @Redirect(method = {"applyEffectTick", "m_6742_"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
                    remap = true), require = 0, remap = false)
    private boolean spore_ai$observeStarvationDamage(
            LivingEntity entity, DamageSource source, float amount) {
        boolean damaged = entity.m_6469_(source, amount);
        // When hurt returns false, nothing is reported.
        if (damaged)
            MindSporeLifecycleAchievementManager
                    .onOwnedStarvationDamage(entity);
        return damaged;
    }
}
