package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels official links that the lineage rules reject and reports every
 * other Linked change to the lineage manager before setLinked runs.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.BaseEntities.Infected", remap = false)
public abstract class SporeLinkedAffiliationMixin {
    @Inject(method = "setLinked", at = @At("HEAD"), cancellable = true, require = 0)
    private void spore_ai$trackOfficialLink(Boolean linked, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        // linked is boxed, so TRUE.equals treats null as unlinking instead of failing on unboxing.
        boolean linking = Boolean.TRUE.equals(linked);
        // A rejected link cancels setLinked before onLinkedChanged, so the manager never records a
        // link that was not applied.
        if (linking && !MindLineageManager.canAcceptOfficialLink(entity)) {
            ci.cancel();
            return;
        }
        // Reached for every unlink and every accepted link.
        MindLineageManager.onLinkedChanged(entity, linking);
    }
}
