package com.sx.sporeaimod;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/** Round-trips surrender offers through NBT. */
public final class WarSurrenderOfferPersistenceRules {
    private WarSurrenderOfferPersistenceRules() {
    }

    /** An offer missing an id or its outcome gives an empty tag, which offerFromTag rejects. */
    public static CompoundTag offerToTag(WarSurrenderOffer offer) {
        CompoundTag tag = new CompoundTag();
        if (offer == null || offer.campaignId() == null || offer.offeringMindId() == null
                || offer.receivingMindId() == null || offer.outcome() == null) {
            return tag;
        }
        tag.m_128362_("Campaign", offer.campaignId());
        tag.m_128362_("OfferingMind", offer.offeringMindId());
        tag.m_128362_("ReceivingMind", offer.receivingMindId());
        tag.m_128359_("Outcome", offer.outcome().name());
        tag.m_128356_("OfferedAt", offer.offeredAtTick());
        tag.m_128356_("ExpiresAt", offer.expiresAtTick());
        return tag;
    }

    /**
     * Loads an offer only with all three ids stored as UUIDs, a known outcome name and an expiry
     * strictly after the offer. Never throws.
     */
    public static Optional<WarSurrenderOffer> offerFromTag(CompoundTag tag) {
        if (tag == null || !tag.m_128403_("Campaign") || !tag.m_128403_("OfferingMind")
                || !tag.m_128403_("ReceivingMind")) {
            return Optional.empty();
        }
        WarOutcomeRules.Outcome outcome;
        try {
            outcome = WarOutcomeRules.Outcome.valueOf(tag.m_128461_("Outcome"));
        } catch (IllegalArgumentException unknown) {
            return Optional.empty();
        }
        WarSurrenderOffer offer = new WarSurrenderOffer(tag.m_128342_("Campaign"), tag.m_128342_("OfferingMind"),
                tag.m_128342_("ReceivingMind"), outcome, tag.m_128454_("OfferedAt"), tag.m_128454_("ExpiresAt"));
        return offer.expiresAtTick() > offer.offeredAtTick() ? Optional.of(offer) : Optional.empty();
    }
}
