/*
 * Lets a raid task take over a Vigil. Its native summon, leave, escape and re-emerge methods are
 * cancelled while the raid-task tag calls for suppression. Native burrowing is cancelled unless
 * the rules allow it, given whether the scout lifecycle marks the Vigil as departing. Each tick
 * ends by advancing that lifecycle.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.WarCoreRaidScoutLifecycle;
import com.sx.sporeaimod.WarCoreRaidVigilRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Vigil", remap = false)
public abstract class SporeWarCoreRaidVigilMixin {
    /**
     * require = 1 needs at least one of these four methods to be found for the mixin to apply.
     */
    @Inject(method = {"SummonInfected()V", "TimeToLeave()V", "escape()V",
                     "ReEmerge()V"}, at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$taskOwnsNativeSideEffects(CallbackInfo ci) {
        Entity self =
                (Entity) (Object) this;
        if (WarCoreRaidVigilRules.suppressNative(
                self.getPersistentData().m_128403_(
                        "spore_ai_core_raid_task"))) ci.cancel();
    }

    @Inject(method = "tickBurrowing()V", at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$allowScheduledNativeDeparture(CallbackInfo ci) {
        Entity self =
                (Entity) (Object) this;
        // Departure state is passed alongside the tag, so a departure the scout lifecycle has
        // scheduled can still use native burrowing.
        if (WarCoreRaidVigilRules.suppressBurrowing(
                self.getPersistentData().m_128403_(
                        "spore_ai_core_raid_task"),
                WarCoreRaidScoutLifecycle.departing(self))) ci.cancel();
    }

    /**
     * Runs at TAIL so the lifecycle step sees the state the native tick left.
     */
    @Inject(method = {"tick()V", "m_8119_()V"}, at = @At("TAIL"), require = 1)
    private void spore_ai$advanceVisualRetirement(CallbackInfo ci) {
        WarCoreRaidScoutLifecycle.tick(
                (Mob) (Object) this);
    }
}
