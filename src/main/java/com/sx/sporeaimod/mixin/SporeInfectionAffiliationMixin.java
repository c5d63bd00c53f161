package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Entities that Spore's infection makes out of a dead victim inherit the infector's Mind lineage.
 * The infector is the entity the death's damage source names.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.sEvents.Infection", remap = false)
public abstract class SporeInfectionAffiliationMixin {
    private static final String ON_ENTITY_DEATH =
            "onEntityDeath(Lnet/minecraftforge/event/entity/living/LivingDeathEvent;)V";

    /** Every conversion spawned on the ServerLevel: config and JSON conversions, infested constructs. */
    @Redirect(method = ON_ENTITY_DEATH,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true), require = 0)
    private static boolean spore_ai$inheritConversion(ServerLevel level, Entity child, LivingDeathEvent event) {
        return level.m_7967_(MindLineageManager.inheritInfected(event.getSource().m_7639_(), child));
    }

    /**
     * The first Level spawn, the scent a player leaves: it carries the infector's lineage, so the
     * waves it summons are that Mind's, but it is not an infection product and counts for no
     * infection achievement.
     */
    @Redirect(method = ON_ENTITY_DEATH,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    ordinal = 0, remap = true), require = 0)
    private static boolean spore_ai$inheritScent(Level level, Entity scent, LivingDeathEvent event) {
        return level.m_7967_(MindLineageManager.inheritChild(event.getSource().m_7639_(), scent));
    }

    /**
     * Only the third Level spawn, the infected player. The second is the effect cloud, which is
     * not an infection product.
     */
    @Redirect(method = ON_ENTITY_DEATH,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    ordinal = 2, remap = true), require = 0)
    private static boolean spore_ai$inheritInfectedPlayer(Level level, Entity child, LivingDeathEvent event) {
        return level.m_7967_(MindLineageManager.inheritInfected(event.getSource().m_7639_(), child));
    }
}
