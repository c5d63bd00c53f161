package com.sx.sporeaimod;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/** Round-trips temporary truce intents through NBT. */
public final class WarTruceIntentPersistenceRules {
    private WarTruceIntentPersistenceRules() {
    }

    /**
     * An intent missing its campaign or mind gives an empty tag, which intentFromTag rejects.
     */
    public static CompoundTag intentToTag(WarTruceIntent intent) {
        CompoundTag tag = new CompoundTag();
        if (intent == null || intent.campaignId() == null || intent.mindId() == null) {
            return tag;
        }
        tag.m_128362_("Campaign", intent.campaignId());
        tag.m_128362_("Mind", intent.mindId());
        tag.m_128356_("OfferedAt", intent.offeredAtTick());
        tag.m_128356_("ExpiresAt", intent.expiresAtTick());
        return tag;
    }

    /**
     * Loads an intent only when both identities are stored as UUIDs and it expires after it
     * was offered. Malformed identity data is dropped instead of collapsing to the nil UUID.
     */
    public static Optional<WarTruceIntent> intentFromTag(CompoundTag tag) {
        if (tag == null || !tag.m_128403_("Campaign") || !tag.m_128403_("Mind")) {
            return Optional.empty();
        }
        WarTruceIntent intent = new WarTruceIntent(
                tag.m_128342_("Campaign"),
                tag.m_128342_("Mind"),
                tag.m_128454_("OfferedAt"),
                tag.m_128454_("ExpiresAt"));
        // Expiry must be strictly later than the offer. An intent offered at 100 and expiring at
        // 100 is dropped, while one expiring at 101 is kept.
        return intent.expiresAtTick() > intent.offeredAtTick() ? Optional.of(intent) : Optional.empty();
    }
}
