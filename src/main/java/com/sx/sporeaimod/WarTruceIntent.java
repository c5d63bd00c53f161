package com.sx.sporeaimod;

import java.util.UUID;

/**
 * One side's wish to make a truce in a campaign, valid from offeredAtTick until (not including)
 * expiresAtTick. The constructor checks nothing; WarTruceIntentRules and the persistence rules do.
 */
public record WarTruceIntent(UUID campaignId, UUID mindId, long offeredAtTick, long expiresAtTick) {
}
