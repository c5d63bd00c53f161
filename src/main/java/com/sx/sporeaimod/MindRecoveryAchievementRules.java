package com.sx.sporeaimod;

/** Rules of the native recovery achievements and the recovery vigil. */
public final class MindRecoveryAchievementRules {
    /** How close, in blocks, a player must stay to the recovery origin to keep a vigil. */
    static final double VIGIL_RADIUS = 32.0D;

    private MindRecoveryAchievementRules() {}

    /**
     * The fallback really ended the recovery and was counted as an ordinary death the mind
     * survives. A fallback into permanent death does not earn it.
     */
    public static boolean fallbackEligible(boolean wasRecovering, boolean stillRecovering, int livesBefore,
                                           int livesAfter, boolean permanentlyDead) {
        return wasRecovering && !stillRecovering && livesAfter < livesBefore && !permanentlyDead;
    }

    /** A tumor recovery completed: the recovery ended and no life was spent. */
    public static boolean nativeCompletionEligible(boolean tumorRecovery, boolean stillActive, int livesBefore,
                                                   int livesAfter) {
        return tumorRecovery && !stillActive && livesAfter == livesBefore;
    }

    /** Online, in the same dimension and within 32 blocks. Offline players pass an infinite distance. */
    public static boolean withinVigilRadius(boolean online, boolean sameDimension, double distanceSquared) {
        return online && sameDimension && distanceSquared <= VIGIL_RADIUS * VIGIL_RADIUS;
    }
}
