/*
 * Sends animation payloads from the Hinderburg entity at three points. Code 3 goes out once when
 * bomb_timer turns non-negative, and code 4 goes out after SummonNuke completes. A Sieger
 * animation payload goes out after every doHurtTarget return. Detecting the charge relies on the
 * spore_ai$charging flag, which remembers the previous tick's state.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HindenburgAnimationPayloads;
import com.sx.sporeaimod.SiegerAnimationPayloads;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Calamities.Hinderburg", remap = false)
public abstract class HindenburgVisualAttackMixin {
    @Shadow private int bomb_timer;
    /**
     * Per-entity flag holding whether bomb_timer was non-negative at the end of the last tick; it
     * starts false.
     */
    @Unique private boolean spore_ai$charging;

    @Inject(method = {"tick()V", "m_8119_()V"}, at = @At("TAIL"), require = 1)
    private void spore_ai$charge(CallbackInfo ci) {
        // The send is edge-triggered: if bomb_timer reads -1, 5 and 4 over three ticks, code 3 is
        // sent only on the tick it reads 5.
        if (bomb_timer >= 0 && !spore_ai$charging) {
            HindenburgAnimationPayloads.send((Entity)(Object)this, 3);
        }
        spore_ai$charging = bomb_timer >= 0;
    }

    @Inject(method = "SummonNuke", at = @At("TAIL"), require = 1)
    private void spore_ai$drop(CallbackInfo ci) {
        HindenburgAnimationPayloads.send((Entity)(Object)this, 4);
    }

    @Inject(method = {"doHurtTarget(Lnet/minecraft/world/entity/Entity;)Z",
            "m_7327_(Lnet/minecraft/world/entity/Entity;)Z"}, at = @At("RETURN"), require = 1)
    private void spore_ai$melee(Entity target, CallbackInfoReturnable<Boolean> ci) {
        // Sent on every return, whether the attack result is true or false.
        SiegerAnimationPayloads.send((Entity)(Object)this);
    }
}
