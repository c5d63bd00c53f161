/*
 * Redirects the addFreshEntity call inside Evolve on three Spore infected types to
 * MindLineageManager.spawnEvolvedReplacement, which receives the evolving entity alongside its
 * replacement. @Pseudo lets the mixin load when these target classes are absent.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = {
        "com.Harbinger.Spore.Sentities.BasicInfected.InfectedPillager",
        "com.Harbinger.Spore.Sentities.BasicInfected.InfectedPlayer",
        "com.Harbinger.Spore.Sentities.BasicInfected.InfectedWanderingTrader"
}, remap = false)
public abstract class SporeEvolutionAffiliationMixin {
    private static final String EVOLVE = "Evolve(Lcom/Harbinger/Spore/Sentities/BaseEntities/Infected;Ljava/util/List;Lcom/Harbinger/Spore/Sentities/Variants/ScamperVariants;)V";

    // require = 0 lets a missing Evolve method or call go unpatched without failing. The target is
    // remapped because Level.addFreshEntity is a game method, while Evolve is not.
    @Redirect(
            method = EVOLVE,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z", remap = true),
            remap = false,
            require = 0
    )
    private boolean spore_ai$inheritEvolution(Level level, Entity replacement) {
        // The manager's boolean stands in for addFreshEntity's result, so Evolve sees whatever
        // spawnEvolvedReplacement reports.
        return MindLineageManager.spawnEvolvedReplacement(level, (Entity) (Object) this, replacement);
    }
}
