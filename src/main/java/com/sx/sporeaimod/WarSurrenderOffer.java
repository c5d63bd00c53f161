package com.sx.sporeaimod;

import java.util.UUID;

/**
 * The offering mind's offer to surrender to the receiving mind in a campaign, valid from
 * offeredAtTick until (not including) expiresAtTick. The outcome names the kind of surrender. The
 * constructor checks nothing; WarSurrenderOfferRules rejects bad offers.
 */
public record WarSurrenderOffer(UUID campaignId, UUID offeringMindId, UUID receivingMindId,
                                WarOutcomeRules.Outcome outcome, long offeredAtTick, long expiresAtTick) {
}
