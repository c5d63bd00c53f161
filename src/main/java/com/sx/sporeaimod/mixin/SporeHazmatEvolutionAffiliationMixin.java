/*
 * Does the same job as the evolution redirect for the other infected types, but for
 * InfectedHazmat, whose Evolve spawns the replacement through ServerLevel.addFreshEntity. That
 * call goes to MindLineageManager.spawnEvolvedReplacement with the evolving entity and its
 * replacement.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.BasicInfected.InfectedHazmat", remap = false)
public abstract class SporeHazmatEvolutionAffiliationMixin {
    private static final String EVOLVE = "Evolve(Lcom/Harbinger/Spore/Sentities/BaseEntities/Infected;Ljava/util/List;Lcom/Harbinger/Spore/Sentities/Variants/ScamperVariants;)V";

    /**
     * The invoked owner here is ServerLevel rather than Level, so a separate redirect is needed.
     * require = 0 lets a missing call go unpatched without failing.
     */
    @Redirect(
            method = EVOLVE,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z", remap = true),
            remap = false,
            require = 0
    )
    private boolean spore_ai$inheritHazmatEvolution(ServerLevel level, Entity replacement) {
        // The manager's boolean is returned in place of addFreshEntity's result.
        return MindLineageManager.spawnEvolvedReplacement(level, (Entity) (Object) this, replacement);
    }
}
