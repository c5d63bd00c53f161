/*
 * Mirrors the Infected link tracking for Mound, whose setLinked takes a primitive boolean. A link
 * that the lineage rules refuse is cancelled before setLinked runs, and every other change,
 * linking or unlinking, is reported to MindLineageManager.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Mound", remap = false)
public abstract class SporeMoundLinkedAffiliationMixin {
    @Inject(method = "setLinked", at = @At("HEAD"), cancellable = true, require = 0)
    private void spore_ai$trackOfficialLink(boolean linked, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        // Only linking can be vetoed; unlinking goes straight to onLinkedChanged.
        if (linked && !MindLineageManager.canAcceptOfficialLink(entity)) {
            ci.cancel();
            return;
        }
        MindLineageManager.onLinkedChanged(entity, linked);
    }
}
