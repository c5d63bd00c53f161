package com.sx.sporeaimod;

import java.util.function.BooleanSupplier;

/**
 * Rules of the administrator's emergency recovery: which minds may get a rebuilt Proto, and
 * bookkeeping only after the Proto really entered the world.
 */
public final class MindEmergencyRecoveryRules {
    private MindEmergencyRecoveryRules() {}

    /**
     * Only a known mind that is not archived, not permanently dead, not transformed and without a
     * live core may be recovered, and only while a recovery is pending: a native recovery or a
     * scheduled respawn. Being unloaded is not death.
     */
    public static boolean mayRecover(boolean known, boolean archived, boolean permanentlyDead, boolean transformed,
                                     boolean liveCore, boolean nativeRecovery, boolean scheduledRecovery) {
        return known && !archived && !permanentlyDead && !transformed && !liveCore
                && (nativeRecovery || scheduledRecovery);
    }

    /**
     * Runs onInserted only when insert returns true. A failed insertion returns false and leaves
     * the recovery state untouched.
     */
    public static boolean completeAfterInsertion(BooleanSupplier insert, Runnable onInserted) {
        if (!insert.getAsBoolean()) return false;
        onInserted.run();
        return true;
    }
}
