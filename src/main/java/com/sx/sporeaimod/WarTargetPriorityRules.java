package com.sx.sporeaimod;

/** Whether a unit looks for a new target during a war engagement pass. */
public final class WarTargetPriorityRules {
    private WarTargetPriorityRules() {
    }

    /**
     * A unit without a live target looks for one; one fighting an enemy keeps it. A unit with a
     * live target that is no enemy turns to enemies, except a player's helper, which keeps
     * defending its player's fight.
     */
    public static boolean shouldAcquire(boolean helper, boolean currentTargetAlive, boolean currentTargetIsEnemy) {
        if (!currentTargetAlive) return true;
        if (currentTargetIsEnemy) return false;
        return !helper;
    }
}
