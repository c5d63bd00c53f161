package com.sx.sporeaimod;

/** War-recovery protection of a pair of minds. */
public final class WarRecoveryProtectionRules {
    private WarRecoveryProtectionRules() {
    }

    /**
     * True for a pair in CONFLICT when either mind is natively recovering or still inside its
     * recovery protection (now before its protection-until tick). A pair not in conflict is never
     * reported as protected.
     */
    public static boolean isPairProtected(MindRelationState relationState, boolean sourceNativeRecovery,
            long sourceProtectionUntil, boolean targetNativeRecovery, long targetProtectionUntil, long now) {
        if (relationState != MindRelationState.CONFLICT) return false;
        return sourceNativeRecovery || targetNativeRecovery
                || now < sourceProtectionUntil || now < targetProtectionUntil;
    }
}
