package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.SiegerAnimationPayloads;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Melee visual of the Kraken; spore:kraken is registered with the Grakensenker class. Its grasp
 * and maelstrom are polled from synced getters and its harpoons are detected by the client, so
 * only melee needs a payload.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Calamities.Grakensenker", remap = false)
public abstract class KrakenVisualAttackMixin {
    /**
     * Fires on every doHurtTarget return, hit or miss, and shares the Sieger melee payload.
     */
    @Inject(method = {"doHurtTarget(Lnet/minecraft/world/entity/Entity;)Z",
            "m_7327_(Lnet/minecraft/world/entity/Entity;)Z"}, at = @At("RETURN"), require = 1)
    private void spore_ai$meleeVisual(Entity target, CallbackInfoReturnable<Boolean> result) {
        SiegerAnimationPayloads.send((Entity) (Object) this);
    }
}
