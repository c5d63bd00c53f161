package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.CalamityCultivationRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sends the Proto's native calamity-womb deployment through the Mind's cultivation budget.
 * Untracked Protos keep Spore's own behaviour.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Proto", remap = false)
public abstract class SporeProtoCultivationMixin {
    private static final String SUMMON_CONSTRUCTOR =
            "SummonConstructor(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/BlockPos;)V";

    /**
     * A refused start skips the whole deployment. The Proto's signal stays set, so the deployment
     * is asked for again on a later tick.
     */
    @Inject(method = SUMMON_CONSTRUCTOR, at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$gateNativeDeployment(Level level, Entity entity, BlockPos pos, CallbackInfo ci) {
        if (!CalamityCultivationRuntime.canStartNative((Entity) (Object) this)) {
            ci.cancel();
        }
    }

    @Redirect(method = SUMMON_CONSTRUCTOR,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true), require = 1)
    private boolean spore_ai$insertNativeWomb(Level level, Entity womb) {
        // The runtime performs the insertion, and its result takes the place of addFreshEntity's.
        return CalamityCultivationRuntime.insertNative((Entity) (Object) this, level, womb);
    }
}
