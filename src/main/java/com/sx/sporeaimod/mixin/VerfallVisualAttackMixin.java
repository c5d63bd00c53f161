/*
 * Sends animation payloads only when a head attack really used its charge. Each attack has a HEAD
 * injection that stores the charge in a per-entity field, and a RETURN injection that compares the
 * charge after the call with that stored value. The two halves of each pair therefore share state
 * and must run in that order within one call. A melee attack sends a separate payload only when
 * doHurtTarget reports a hit.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.SiegerAnimationPayloads;
import com.sx.sporeaimod.VerfallAnimationPayloads;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sends animation payloads when a head attack actually spent its charge, and
 * when a melee attack hit.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen", remap = false)
public abstract class VerfallVisualAttackMixin {
    @Shadow public abstract float getTarCharge();
    @Shadow public abstract float getCharge();
    @Shadow public abstract float getSonicCharge();

    /**
     * Charge snapshots are valid only between the HEAD and RETURN injections of the same attack
     * call; nothing else reads or resets them.
     */
    @Unique private float spore_ai$tar;
    @Unique private float spore_ai$electric;
    @Unique private float spore_ai$sonic;

    @Inject(method = "performTarHeadAttack", at = @At("HEAD"), require = 1)
    private void spore_ai$tarBefore(LivingEntity target, CallbackInfo callback) {
        spore_ai$tar = getTarCharge();
    }

    @Inject(method = "performTarHeadAttack", at = @At("RETURN"), require = 1)
    private void spore_ai$tarAfter(LivingEntity target, CallbackInfo callback) {
        // Only a strictly lower charge counts as spent, so an unchanged or raised charge sends
        // nothing; tar uses code 1, electric 2, sonic 4.
        if (getTarCharge() < spore_ai$tar) VerfallAnimationPayloads.send((Entity) (Object) this, 1);
    }

    @Inject(method = "performElectricalHeadAttack", at = @At("HEAD"), require = 1)
    private void spore_ai$electricBefore(LivingEntity target, CallbackInfo callback) {
        spore_ai$electric = getCharge();
    }

    @Inject(method = "performElectricalHeadAttack", at = @At("RETURN"), require = 1)
    private void spore_ai$electricAfter(LivingEntity target, CallbackInfo callback) {
        if (getCharge() < spore_ai$electric) {
            VerfallAnimationPayloads.send((Entity) (Object) this, 2);
            // A spent electrical attack also sends a second payload that involves the attacked
            // target.
            VerfallAnimationPayloads.electric((Entity) (Object) this, target);
        }
    }

    @Inject(method = "performSonicHeadAttack", at = @At("HEAD"), require = 1)
    private void spore_ai$sonicBefore(LivingEntity target, CallbackInfo callback) {
        spore_ai$sonic = getSonicCharge();
    }

    @Inject(method = "performSonicHeadAttack", at = @At("RETURN"), require = 1)
    private void spore_ai$sonicAfter(LivingEntity target, CallbackInfo callback) {
        if (getSonicCharge() < spore_ai$sonic) VerfallAnimationPayloads.send((Entity) (Object) this, 4);
    }

    @Inject(method = {"doHurtTarget(Lnet/minecraft/world/entity/Entity;)Z",
            "m_7327_(Lnet/minecraft/world/entity/Entity;)Z"}, at = @At("RETURN"),
            require = 1)
    private void spore_ai$melee(Entity target, CallbackInfoReturnable<Boolean> callback) {
        // Runs at every return of doHurtTarget, but only a true return value, meaning the hit
        // landed, sends the payload.
        if (callback.getReturnValueZ()) SiegerAnimationPayloads.send((Entity) (Object) this);
    }
}
