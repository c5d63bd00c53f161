package com.sx.sporeaimod.kinetics;

import java.util.ArrayList;
import java.util.List;

/** Chooses the hand cranks around one anchor block that a Mind turns together. */
public final class MindCrankWorkgroupRules {
    /** A payload snapshot carries at most six members, one per side of the anchor. */
    private static final int MAX_MEMBERS = 6;

    /**
     * One crank slot beside the anchor.
     *
     * @param valid a hand crank facing the anchor stands there
     */
    public record Candidate(int x, int y, int z, int anchorX, int anchorY, int anchorZ, boolean valid) {
    }

    private MindCrankWorkgroupRules() {
    }

    /**
     * The primary first, then the other valid cranks on the primary's anchor in input order, at
     * most min(maxMembers, 6). Empty when the primary is missing or invalid, or maxMembers is below
     * one. The list is unmodifiable.
     */
    public static List<Candidate> build(int primaryX, int primaryY, int primaryZ, int maxMembers,
                                        List<Candidate> candidates) {
        if (maxMembers < 1 || candidates == null) {
            return List.of();
        }
        Candidate primary = null;
        for (Candidate candidate : candidates) {
            if (candidate != null && candidate.x() == primaryX && candidate.y() == primaryY
                    && candidate.z() == primaryZ) {
                primary = candidate;
                break;
            }
        }
        if (primary == null || !primary.valid()) {
            return List.of();
        }
        int limit = Math.min(maxMembers, MAX_MEMBERS);
        List<Candidate> members = new ArrayList<>(limit);
        members.add(primary);
        for (Candidate candidate : candidates) {
            if (members.size() >= limit) {
                break;
            }
            if (candidate == null || candidate == primary || !candidate.valid()
                    || candidate.anchorX() != primary.anchorX() || candidate.anchorY() != primary.anchorY()
                    || candidate.anchorZ() != primary.anchorZ()
                    || members.contains(candidate)) {
                continue;
            }
            members.add(candidate);
        }
        return List.copyOf(members);
    }
}
