package com.sx.sporeaimod;

import java.util.UUID;

/** Chooses the player that receives a mind's achievements. */
public final class MindAchievementRecipientRules {
    private MindAchievementRecipientRules() {}

    /**
     * The mind's own favored player wins. Only the primary mind falls back to the current favored
     * player and then to the first master. Null means nobody, and the award is dropped.
     */
    public static UUID persistedRecipient(UUID favoredPlayerOfMind, boolean isPrimaryMind, UUID currentFavored,
                                          UUID firstMaster) {
        if (favoredPlayerOfMind != null) return favoredPlayerOfMind;
        if (!isPrimaryMind) return null;
        return currentFavored != null ? currentFavored : firstMaster;
    }
}
