package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Grants the achievements of an owned Spore unit's life: starvation and evolution. */
public final class MindSporeLifecycleAchievementManager {
    private MindSporeLifecycleAchievementManager() {}

    /** Starvation damage landed on a unit affiliated with a mind: owned_starvation for that mind. */
    public static void onOwnedStarvationDamage(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return;
        UUID mindId = observedMindId(entity);
        if (mindId != null) MindAchievementService.grantOrQueueForMind(level, mindId, "owned_starvation");
    }

    /**
     * evolution_same_mind when the replacement entered the world and carries exactly the mind its
     * source had. A failed spawn or an unaffiliated source earns nothing.
     */
    public static void onEvolutionCompleted(ServerLevel level, Entity source, Entity replacement, UUID expectedMindId,
                                            boolean spawned) {
        if (level == null || source == null || replacement == null || !spawned || expectedMindId == null) return;
        if (!expectedMindId.equals(observedMindId(replacement))) return;
        MindAchievementService.grantOrQueueForMind(level, expectedMindId, "evolution_same_mind");
    }

    /** Mind entities report their stored id without being given one; other units their affiliation. */
    private static UUID observedMindId(Entity entity) {
        return MindIdentityManager.isMindEntity(entity)
                ? MindIdentityManager.peekMindId(entity)
                : MindAffiliationManager.getAffiliatedMindId(entity);
    }
}
