package com.sx.sporeaimod;

/** Choosing between a core and other targets during war target selection. */
public final class WarCoreAssaultRules {
    private WarCoreAssaultRules() {
    }

    /**
     * Whether the candidate replaces the chosen target. A core the objective permits wins over a
     * unit, and a unit never replaces a chosen core; otherwise the nearer one wins. Distances are
     * squared.
     */
    public static boolean preferCandidate(boolean candidateIsCore, boolean chosenIsCore, boolean objectivePermitted,
            double candidateDistanceSq, double bestDistanceSq) {
        if (candidateIsCore != chosenIsCore) {
            return candidateIsCore && objectivePermitted;
        }
        if (candidateIsCore && !objectivePermitted) {
            return false;
        }
        return candidateDistanceSq < bestDistanceSq;
    }
}
