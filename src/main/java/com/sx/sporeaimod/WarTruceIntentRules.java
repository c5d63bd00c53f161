package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/**
 * Truce intents: one per campaign and mind, valid until expiry. A truce is negotiated once both
 * sides of a campaign hold an unexpired intent.
 */
public final class WarTruceIntentRules {
    private WarTruceIntentRules() {
    }

    /** Adds a loaded intent; a later one for the same campaign and mind replaces the earlier. */
    public static void restore(List<WarTruceIntent> intents, WarTruceIntent intent) {
        if (intents == null || intent == null || intent.campaignId() == null || intent.mindId() == null) return;
        intents.removeIf(stored -> sameSlot(stored, intent.campaignId(), intent.mindId()));
        intents.add(intent);
    }

    /** Removes every intent of the campaign; returns how many. */
    public static int removeCampaign(List<WarTruceIntent> intents, UUID campaignId) {
        if (intents == null || campaignId == null) return 0;
        int before = intents.size();
        intents.removeIf(intent -> intent != null && campaignId.equals(intent.campaignId()));
        return before - intents.size();
    }

    /**
     * Registers the intent of one side of the campaign between the two minds, replacing that
     * side's earlier one and dropping expired intents. Returns true when the other side also holds
     * an unexpired intent: the truce is negotiated, and both intents are used up. An intent of a
     * mind outside the pair, for another campaign or already expired changes nothing.
     */
    public static boolean register(List<WarTruceIntent> intents, WarTruceIntent intent, UUID firstMindId,
                                   UUID secondMindId, long now) {
        if (intents == null || intent == null || intent.campaignId() == null || intent.mindId() == null
                || firstMindId == null || secondMindId == null || firstMindId.equals(secondMindId)
                || (!intent.mindId().equals(firstMindId) && !intent.mindId().equals(secondMindId))
                || !intent.campaignId().equals(WarStrategyFactRules.campaignIdFor(firstMindId, secondMindId))
                || now >= intent.expiresAtTick()) {
            return false;
        }
        UUID other = intent.mindId().equals(firstMindId) ? secondMindId : firstMindId;
        intents.removeIf(stored -> stored == null || now >= stored.expiresAtTick()
                || sameSlot(stored, intent.campaignId(), intent.mindId()));
        intents.add(intent);
        boolean negotiated = intents.stream().anyMatch(stored -> sameSlot(stored, intent.campaignId(), other));
        if (negotiated) intents.removeIf(stored -> stored != null && intent.campaignId().equals(stored.campaignId()));
        return negotiated;
    }

    private static boolean sameSlot(WarTruceIntent stored, UUID campaignId, UUID mindId) {
        return stored != null && campaignId.equals(stored.campaignId()) && mindId.equals(stored.mindId());
    }
}
