package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindSupportSpawnGuard;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Wave units born from a scent cloud go through the offspring gate: they inherit the scent's Mind
 * and, while that Mind is at war, count against its per-front unit cap.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Utility.ScentEntity", remap = false)
public abstract class SporeScentBirthMixin {
    @Redirect(method = "Summon(Lnet/minecraft/world/entity/LivingEntity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true), require = 1)
    private boolean spore_ai$gateScentBirth(Level level, Entity child) {
        return MindSupportSpawnGuard.insert(level, (Entity) (Object) this, child);
    }
}
