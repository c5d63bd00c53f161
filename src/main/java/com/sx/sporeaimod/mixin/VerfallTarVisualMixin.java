/*
 * Moves the tar ball's bile particles to a new origin on the client. Each particle spawn in
 * makeBile is redirected, and the client adds an offset computed from the projectile to the spawn
 * position. The server adds the zero vector, so it keeps the original coordinates.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.VerfallEffectVisual;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Projectile.TarBall", remap = false)
public abstract class VerfallTarVisualMixin {
    /**
     * require = 1 makes mixin application fail if makeBile contains no such addParticle call to
     * redirect.
     */
    @Redirect(method = "makeBile", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
            remap = true), require = 1)
    private void spore_ai$origin(Level level, ParticleOptions particle, double x, double y, double z,
                                 double dx, double dy, double dz) {
        Projectile self = (Projectile) (Object) this;
        // Only the client shifts the particle origin.
        Vec3 offset = level.f_46443_ ? VerfallEffectVisual.tarOffset(self) : Vec3.f_82478_;
        // Only the position is shifted, one component at a time; the particle's velocity arguments
        // pass through unchanged.
        level.m_7106_(particle, x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_, dx, dy, dz);
    }
}
