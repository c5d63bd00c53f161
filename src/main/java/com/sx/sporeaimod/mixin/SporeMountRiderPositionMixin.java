package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.SporeRideManager;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Seats the manual rider of a Spore mount where SporeRideManager puts it (its seat profile, or the
 * calamity's head while the head seat holds) instead of the vehicle's default seat.
 */
@Mixin(Entity.class)
public abstract class SporeMountRiderPositionMixin {
    /**
     * require = 1 makes applying the mixin fail if positionRider is not matched.
     */
    @Inject(method = "positionRider(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"),
            cancellable = true, require = 1)
    private void spore_ai$seat(Entity passenger, CallbackInfo callback) {
        if (SporeRideManager.positionManualRider((Entity) (Object) this, passenger)) {
            callback.cancel();
        }
    }
}
