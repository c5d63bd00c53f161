/*
 * Makes the Vigil's native mob call and mob summon goals refuse to run while WarCoreRaidVigilRules
 * says the Vigil's raid-task tag suppresses native behaviour. Each goal finds its Vigil by reading
 * its own field named vigil through reflection, caching it per goal instance. It then checks the
 * persistent data on every canUse and every start.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.WarCoreRaidVigilRules;

import java.lang.reflect.Field;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Disables the Vigil's native call and summon goals while the Vigil is owned by a raid task.
 */
@Pseudo
@Mixin(targets = {
        "com.Harbinger.Spore.Sentities.Organoids.Vigil$WatcherMobCall",
        "com.Harbinger.Spore.Sentities.Organoids.Vigil$WatcherMobSummon"}, remap = false)
public abstract class SporeWarCoreRaidVigilGoalMixin {
    // Vigil read from the goal's vigil field; it stays null until the first check.
    @Unique private Entity spore_ai$taskVigil;

    @Unique private boolean spore_ai$isTaskVigil() {
        if (spore_ai$taskVigil == null) {
            try {
                // getClass() is the goal's runtime class, so the field must be declared on that
                // inner class itself. A missing field throws IllegalStateException instead of
                // quietly letting native goals run.
                Field field = getClass().getDeclaredField("vigil");
                field.setAccessible(true);
                spore_ai$taskVigil = (Entity) field.get(this);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Spore Vigil goal layout changed", exception);
            }
        }
        // The m_128403_ result for key spore_ai_core_raid_task on the Vigil's persistent data is
        // what suppressNative judges.
        return WarCoreRaidVigilRules.suppressNative(
                spore_ai$taskVigil.getPersistentData().m_128403_(
                        "spore_ai_core_raid_task"));
    }

    @Inject(method = {"canUse()Z", "m_8036_()Z"}, at = @At("HEAD"), cancellable = true,
            require = 1)
    private void spore_ai$noNativeGoal(CallbackInfoReturnable<Boolean> cir) {
        // Returning false from canUse keeps the goal from being chosen.
        if (spore_ai$isTaskVigil()) cir.setReturnValue(false);
    }

    @Inject(method = {"start()V", "m_8056_()V"}, at = @At("HEAD"), cancellable = true,
            require = 1)
    private void spore_ai$noNativeStart(CallbackInfo ci) {
        // start is checked on its own too, so the native start body doesn't run while suppression
        // holds, whatever canUse returned before.
        if (spore_ai$isTaskVigil()) ci.cancel();
    }
}
