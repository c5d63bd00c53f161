package com.sx.sporeaimod.kinetics;

import java.util.List;

/** Picks the block beside a seat that a Mind walks to before sitting down. */
public final class MindCrankSeatApproachRules {
    /**
     * One horizontal neighbour of the seat.
     *
     * @param distanceSq the Mind's squared distance to it
     * @param reachable  whether a full path to it exists
     */
    public record Candidate(int x, int y, int z, double distanceSq, boolean reachable) {
    }

    private MindCrankSeatApproachRules() {
    }

    /**
     * The nearest reachable candidate; on a tie the first in list order. Null when the list is
     * null or empty or nothing is reachable.
     */
    public static Candidate choose(List<Candidate> candidates) {
        if (candidates == null) {
            return null;
        }
        Candidate best = null;
        for (Candidate candidate : candidates) {
            if (candidate != null && candidate.reachable()
                    && (best == null || candidate.distanceSq() < best.distanceSq())) {
                best = candidate;
            }
        }
        return best;
    }
}
