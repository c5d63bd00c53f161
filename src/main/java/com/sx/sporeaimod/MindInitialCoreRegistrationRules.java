package com.sx.sporeaimod;

import java.util.UUID;

/** Decides whether a freshly selected live Proto becomes a mind's initial core. */
public final class MindInitialCoreRegistrationRules {
    private MindInitialCoreRegistrationRules() {}

    /**
     * Only a pristine mind registers: the selected entity is a live Proto carrying this very mind,
     * no core is tracked, nothing was spawned or spent yet, no death, recovery or respawn is under
     * way (respawnAt -1), and the mind is neither hibernating, changed in body, dormant, archived
     * nor permanently dead.
     */
    public static boolean canRegister(UUID mindId, UUID selectedMindId, UUID selectedEntityUuid, boolean liveProto,
                                      boolean hasTrackedProto, boolean initialized, int deathCount,
                                      boolean nativeRecoveryActive, long respawnAt, boolean hibernating,
                                      boolean changedBody, boolean dormant, boolean archived,
                                      boolean permanentlyDead) {
        return mindId != null && mindId.equals(selectedMindId) && selectedEntityUuid != null
                && liveProto && !hasTrackedProto && !initialized && deathCount == 0
                && !nativeRecoveryActive && respawnAt < 0L && !hibernating && !changedBody
                && !dormant && !archived && !permanentlyDead;
    }
}
