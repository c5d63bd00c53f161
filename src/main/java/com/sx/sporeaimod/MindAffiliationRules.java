package com.sx.sporeaimod;

import java.util.UUID;

/** Pure rules for a unit's mind affiliation: recall rights, official links and infection. */
public final class MindAffiliationRules {
    private MindAffiliationRules() {}

    /**
     * The player's active mind must be both the helper's stored mind and its affiliation. With
     * multiplayer enabled each player owns a mind of their own, so the stored helper player must
     * also be this player (a missing one denies); without it the players share the mind, and the
     * matching mind is enough.
     */
    public static boolean canRecall(UUID activeMind, UUID helperMind, UUID affiliationMind, UUID helperPlayer,
                                    UUID playerId, boolean multiplayer) {
        if (activeMind == null || !activeMind.equals(helperMind) || !activeMind.equals(affiliationMind)) {
            return false;
        }
        return !multiplayer || helperPlayer != null && helperPlayer.equals(playerId);
    }

    /**
     * Only an affiliation that came from the official link may be dropped, and only once the
     * entity is no longer linked. sourceName is an AffiliationSource name.
     */
    public static boolean canClearAffiliation(String sourceName, boolean currentlyLinked) {
        return "LINKED".equals(sourceName) && !currentlyLinked;
    }

    /** An infected unit inherits its source's mind; null means there is nothing to inherit. */
    public static UUID resolveInfectedMind(UUID sourceMind) {
        return sourceMind;
    }

    /**
     * An entity already affiliated with currentMind may join an official link only when the
     * nearest live link core is its own mind's, or when no affiliated core is near.
     */
    public static boolean canAcceptOfficialLink(UUID currentMind, UUID nearestLinkCoreMind) {
        return nearestLinkCoreMind == null || nearestLinkCoreMind.equals(currentMind);
    }
}
