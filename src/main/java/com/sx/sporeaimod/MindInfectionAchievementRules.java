package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Rules of the infection achievements. Generations are 1 (infected by an untracked unit) and 2
 * (infected by an already infected unit of the same mind); 0 means untracked.
 */
public final class MindInfectionAchievementRules {
    static final int MAX_GENERATION = 2;

    private MindInfectionAchievementRules() {}

    /** The child went to exactly the source's mind. */
    public static boolean childOwnershipEligible(UUID sourceMind, UUID childMind) {
        return sourceMind != null && sourceMind.equals(childMind);
    }

    /** parentage_resolved: the child still went to the right mind while another mind's unit was near. */
    public static boolean parentageEligible(UUID sourceMind, UUID childMind, boolean differentMindNearby) {
        return childOwnershipEligible(sourceMind, childMind) && differentMindNearby;
    }

    /** One generation past the source, capped at 2; 0 when the child is not the same mind's. */
    public static int childGeneration(int sourceGeneration, boolean exactSameMind) {
        if (!exactSameMind) return 0;
        return Math.min(MAX_GENERATION, Math.max(0, sourceGeneration) + 1);
    }

    /** endless_descendants: an infected unit of the mind infected another one. */
    public static boolean endlessDescendantsEligible(int sourceGeneration, int childGeneration,
                                                     boolean exactSameMind) {
        return exactSameMind && sourceGeneration >= 1 && childGeneration >= MAX_GENERATION;
    }
}
