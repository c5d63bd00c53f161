package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/**
 * The stored surrender offers: one per campaign and offering mind, at most 64, only the two
 * surrender outcomes, each valid until its expiry tick.
 */
public final class WarSurrenderOfferRules {
    private static final int MAX_OFFERS = 64;

    private WarSurrenderOfferRules() {
    }

    /** Adds a loaded offer, replacing an earlier one for the same campaign and offering mind. */
    public static void restore(List<WarSurrenderOffer> offers, WarSurrenderOffer offer) {
        if (offers == null || !wellFormed(offer)) return;
        offers.removeIf(stored -> sameSlot(stored, offer));
        offers.add(offer);
        while (offers.size() > MAX_OFFERS) offers.remove(0);
    }

    /** Removes every offer of the campaign; returns how many. */
    public static int removeCampaign(List<WarSurrenderOffer> offers, UUID campaignId) {
        if (offers == null || campaignId == null) return 0;
        int before = offers.size();
        offers.removeIf(offer -> offer != null && campaignId.equals(offer.campaignId()));
        return before - offers.size();
    }

    /**
     * Stores a valid, unexpired offer in place of the offering mind's earlier one for the campaign
     * and drops expired offers. Returns true when the list changed; an invalid offer changes
     * nothing.
     */
    public static boolean upsert(List<WarSurrenderOffer> offers, WarSurrenderOffer offer, long now) {
        if (offers == null || !wellFormed(offer) || now >= offer.expiresAtTick()) return false;
        offers.removeIf(stored -> stored == null || now >= stored.expiresAtTick() || sameSlot(stored, offer));
        offers.add(offer);
        while (offers.size() > MAX_OFFERS) offers.remove(0);
        return true;
    }

    /** Whether the recipient may accept the offer in the campaign now. */
    public static boolean acceptableBy(WarSurrenderOffer offer, UUID campaignId, UUID recipientMindId, long now) {
        return wellFormed(offer) && campaignId != null && recipientMindId != null
                && campaignId.equals(offer.campaignId()) && recipientMindId.equals(offer.receivingMindId())
                && now >= offer.offeredAtTick() && now < offer.expiresAtTick();
    }

    private static boolean wellFormed(WarSurrenderOffer offer) {
        return offer != null && offer.campaignId() != null && offer.offeringMindId() != null
                && offer.receivingMindId() != null && !offer.offeringMindId().equals(offer.receivingMindId())
                && (offer.outcome() == WarOutcomeRules.Outcome.EXHAUSTION_SURRENDER
                        || offer.outcome() == WarOutcomeRules.Outcome.TERRITORIAL_SURRENDER)
                && offer.expiresAtTick() > offer.offeredAtTick();
    }

    private static boolean sameSlot(WarSurrenderOffer stored, WarSurrenderOffer offer) {
        return stored != null && offer.campaignId().equals(stored.campaignId())
                && offer.offeringMindId().equals(stored.offeringMindId());
    }
}
