package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * The unit a Verwa pod releases inherits the pod's Mind lineage. The pod was paid for, stored unit
 * included, when it was summoned, so the release is never refused.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Verwa", remap = false)
public abstract class SporeVerwaLineageMixin {
    @ModifyArg(method = "SummonStoredEntity()V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true), index = 0, require = 0)
    private Entity spore_ai$inheritStoredUnit(Entity child) {
        // The entity spawned is the one inheritChild returns.
        return MindLineageManager.inheritChild((Entity) (Object) this, child);
    }
}
