/*
 * Keeps a Hohlfresser's burrow state and melee swings visible through payloads. At the tail of
 * each tick it reads isUnderground and sends a HohlfresserVisualPayloads update when the state
 * changes, plus a periodic resend. Each doHurtTarget return sends a Sieger animation payload.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HohlfresserVisualPayloads;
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
@Mixin(targets = "com.Harbinger.Spore.Sentities.Calamities.Hohlfresser", remap = false)
public abstract class HohlfresserVisualAttackMixin {
    /**
     * Holds the last state sent; it starts false, so an entity that is already underground
     * triggers a send on its first tick.
     */
    @Unique private boolean spore_ai$lastBurrow;

    @Shadow public abstract boolean isUnderground();

    @Inject(method = {"tick()V", "m_8119_()V"}, at = @At("TAIL"), require = 1)
    private void spore_ai$burrowVisual(CallbackInfo ci) {
        Entity self = (Entity)(Object)this;
        // Nothing is sent while the level's f_46443_ flag is set.
        if (self.m_9236_().f_46443_) return;
        boolean underground = isUnderground();
        // A change is sent at once; otherwise the current state is resent whenever f_19797_ is a
        // multiple of 20, so receivers resync within at most 20 ticks.
        if (underground != spore_ai$lastBurrow || self.f_19797_ % 20 == 0) {
            spore_ai$lastBurrow = underground;
            HohlfresserVisualPayloads.send(self, underground);
        }
    }

    @Inject(method = {"doHurtTarget(Lnet/minecraft/world/entity/Entity;)Z",
            "m_7327_(Lnet/minecraft/world/entity/Entity;)Z"}, at = @At("RETURN"), require = 1)
    private void spore_ai$meleeVisual(Entity target, CallbackInfoReturnable<Boolean> result) {
        // Fires after every doHurtTarget return, whatever its result.
        SiegerAnimationPayloads.send((Entity)(Object)this);
    }
}
