/*
 * Wraps each UtilityEntity's native target predicate once its constructor finishes, so rival
 * checks from NativeRivalTargetBridge sit around whatever selector the constructor set.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.NativeRivalTargetBridge;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.BaseEntities.UtilityEntity", remap = false)
public abstract class SporeUtilityEntityRivalTargetMixin {

    @Shadow
    public Predicate<LivingEntity> TARGET_SELECTOR;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void spore_ai$wrapNativeRivalSelector(CallbackInfo ci) {
        // Runs at constructor return, after the native selector exists, and stores the wrapper
        // back into the same field.
        TARGET_SELECTOR = NativeRivalTargetBridge.wrap((Mob) (Object) this, TARGET_SELECTOR);
    }
}
