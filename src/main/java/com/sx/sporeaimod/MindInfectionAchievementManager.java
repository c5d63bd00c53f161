/*
 * Grants mind achievements when an infected child is found to belong to the same mind as its
 * source, and records the child's infection generation. onInfectedInherited reads mind ids through
 * observedMindId, which uses the stored id for mind entities and the affiliation for everything
 * else. hasDifferentMindNearby uses the same lookup to find rival minds in the box around the
 * child, enlarged by 8.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Grants infection achievements when an infected child inherits its source's mind, and records infection generations.
 */
final class MindInfectionAchievementManager {
    private MindInfectionAchievementManager() {}

    /**
     * Stops unless the rules accept the child's observed mind as the source's. It grants
     * "infection_family", then "parentage_resolved" when the rules allow given any nearby rival.
     * It then derives the child's generation from the source's recorded one, stores it under the
     * child's UUID, and checks "endless_descendants".
     */
    static void onInfectedInherited(Entity source, Entity child, UUID sourceMind) {
        if (source == null || child == null || sourceMind == null
                || !(child.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        UUID childMind = observedMindId(child);
        boolean exactSameMind = MindInfectionAchievementRules.childOwnershipEligible(sourceMind, childMind);
        if (!exactSameMind) {
            return;
        }

        MindAchievementService.grantOrQueueForMind(level, sourceMind, "infection_family");
        boolean differentMindNearby = hasDifferentMindNearby(level, child, sourceMind);
        if (MindInfectionAchievementRules.parentageEligible(sourceMind, childMind, differentMindNearby)) {
            MindAchievementService.grantOrQueueForMind(level, sourceMind, "parentage_resolved");
        }

        MindAchievementWorldData data = MindAchievementWorldData.get(level.m_7654_().m_129783_());
        int sourceGeneration = data.getInfectionGeneration(source.m_20148_(), sourceMind);
        int childGeneration = MindInfectionAchievementRules.childGeneration(sourceGeneration, exactSameMind);
        data.markInfectionGeneration(child.m_20148_(), sourceMind, childGeneration);
        if (MindInfectionAchievementRules.endlessDescendantsEligible(
                sourceGeneration, childGeneration, exactSameMind)) {
            MindAchievementService.grantOrQueueForMind(level, sourceMind, "endless_descendants");
        }
    }

    private static boolean hasDifferentMindNearby(ServerLevel level, Entity child, UUID sourceMind) {
        return !level.m_6249_(child, child.m_20191_().m_82400_(8.0), nearby -> {
            UUID nearbyMind = observedMindId(nearby);
            return nearbyMind != null && !sourceMind.equals(nearbyMind);
        }).isEmpty();
    }

    private static UUID observedMindId(Entity entity) {
        if (entity == null) {
            return null;
        }
        if (MindIdentityManager.isMindEntity(entity)) {
            return MindIdentityManager.peekMindId(entity);
        }
        return MindAffiliationManager.getAffiliatedMindId(entity);
    }
}
